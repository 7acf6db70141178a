package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.CallNotificationHelper;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.contacts.CallLog;
import app.contacts.ContactRepository;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {
    @Test
    public void listsTheStoredCallsAndCallsARowBack() throws InterruptedException {
        CallLog call = new CallLog();
        call.number = "8801755500011";
        call.time = System.currentTimeMillis();
        ContactRepository.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(call);
        List<String> calls = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.call_log_list);
        // The loader queries off the main thread.
        await(() -> list.getAdapter().getCount() > 0);
        Cursor newest = (Cursor) list.getAdapter().getItem(0);
        assertEquals("8801755500011", newest.getString(newest.getColumnIndex("number")));
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.call_log_name);
        assertEquals("8801755500011", name.getText().toString());

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8801755500011", calls.get(0));
    }

    @Test
    public void aMissedCallNotificationIsShownAndItsTapStillOpensMissedCallsAfterAMessage() {
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CallNotificationHelper.class, "instance", null); // an earlier test's application
        CallNotificationHelper.getInstance(app).showMissedCallNotification("8801755500011");
        CallNotificationHelper.getInstance(app).showMessageNotification("8801755500012", "hello");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(app.getPackageName()).getImportance());
        Intent tap = shadowOf(shadowOf(manager).getNotification(10003).contentIntent).getSavedIntent();
        assertEquals("missed", tap.getStringExtra("missed"));
        assertNull(tap.getStringExtra("hi")); // RootActivity would open the messages for it
    }
}
