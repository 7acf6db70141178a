package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void theServiceRegistersWithTheAccountSavedInSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VoipSwitch voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "100")
                .putString("provisioning_address", "127.0.0.1:" + voipSwitch.provisioningPort()).commit();
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) settings.findViewById(R.id.settings_username)).setText("1002");
            ((EditText) settings.findViewById(R.id.settings_password)).setText("pass1002");
            settings.findViewById(R.id.settings_save).performClick();

            AppStart.await(() -> SIPProvider.registered && voipSwitch.registered.containsKey("1002"));
        } finally {
            service.destroy();
            voipSwitch.stop();
        }
    }
}
