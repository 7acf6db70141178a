package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    @Test
    public void anEmptyNumberIsRefused() {
        ITelMobileDialerGUI dialPad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        List<Intent> commands = new ArrayList<>();
        LocalBroadcastManager.getInstance(dialPad).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        dialPad.findViewById(R.id.call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialPad.getString(R.string.enter_number_first), ShadowToast.getTextOfLatestToast());
        assertTrue(commands.isEmpty());
    }
}
