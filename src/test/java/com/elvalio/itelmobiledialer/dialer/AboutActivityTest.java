package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @After
    public void resetConfig() {
        SIPProvider.getConfig().reset();
    }

    @Test
    public void showsTheVersionAndAnswersTheUpdateButtonBothWays() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version " + DialerService.SERVICE_NAME, ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());

        about.findViewById(R.id.update_button).performClick();
        assertEquals(about.getString(R.string.no_update_available), ShadowToast.getTextOfLatestToast());

        List<Intent> splash = new ArrayList<>();
        LocalBroadcastManager.getInstance(about).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                splash.add(intent);
            }
        }, new IntentFilter("splash_intent"));
        SIPProvider.getConfig().dialerVersion = new ByteArray("9.0.0");
        SIPProvider.getConfig().autoUpdateUrl = "http://127.0.0.1/update";
        about.findViewById(R.id.update_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, splash.size());
        assertTrue(splash.get(0).hasExtra("check_for_update"));
    }
}
