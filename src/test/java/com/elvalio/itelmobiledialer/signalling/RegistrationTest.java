package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import voipswitch.SipPhone;
import voipswitch.VoipSwitch;

/** The service provisions and registers against the switch replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> splash = new CopyOnWriteArrayList<>();
    private VoipSwitch voipSwitch;
    private ServiceController<DialerService> service;

    @Before
    public void startSwitch() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        voipSwitch.stop();
    }

    private void startService(String password) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                splash.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("splash_intent"));
        service = register(voipSwitch, password);
    }

    @Test
    public void provisionsAndRegistersWithTheAccountInSettings() throws Exception {
        startService("pass1001");
        await(() -> SIPProvider.registered && splash.contains("operator_name"));
        assertEquals("Loopback Telecom", SIPProvider.getStunInfo().operatorName);
        assertEquals("50.00", SIPProvider.balance);
        assertEquals("USD", SIPProvider.balanceCurrency);
        assertTrue(voipSwitch.registered.containsKey("1001"));
    }

    @Test
    public void aWrongPasswordLeavesItUnregisteredAndAsksForCredentials() throws Exception {
        startService("wrong");
        await(() -> splash.contains("showCredentialDialog"));
        assertFalse(SIPProvider.registered);
        assertFalse(voipSwitch.registered.containsKey("1001"));
    }

    @Test
    public void aNewOperatorCodeProvisionsAndRegistersAgain() throws Exception {
        startService("pass1001");
        await(() -> SIPProvider.registered);
        voipSwitch.registered.clear();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "200").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(DialerService.GUI_ACTION).putExtra("restart_sip_provider", ""));
        await(() -> voipSwitch.registered.containsKey("1001") && SIPProvider.registered);
        assertEquals("Second Telecom", SIPProvider.getConfig().operatorName);
    }

    @Test
    public void registrationComesBackAfterTheSwitchRestarts() throws Exception {
        // provisioned keep-alives every 3 s (RegistrationThread's social-bypass branch)
        voipSwitch.settings.put("signalingExtension", "0");
        voipSwitch.settings.put("enableSocialBypass", "1");
        startService("pass1001");
        await(() -> SIPProvider.registered);
        int provisioningPort = voipSwitch.provisioningPort();
        int switchPort = voipSwitch.switchPort();
        voipSwitch.stop();
        voipSwitch = new VoipSwitch();
        voipSwitch.start(provisioningPort, switchPort);
        await(() -> voipSwitch.registered.containsKey("1001") && SIPProvider.registered);
    }

    @Test
    public void itRegistersAgainAfterItsUdpSocketsAreClosedAndResumed() throws Exception {
        // a new socket for each packet (social bypass), so the sends after resume need its connector
        voipSwitch.settings.put("enableSocialBypass", "1");
        voipSwitch.settings.put("signallingPacketSendingLimit", "1");
        startService("pass1001");
        await(() -> SIPProvider.registered);
        SIPProvider provider = service.get().sipProvider;
        provider.signalingSocket.close();
        provider.signalingSocket.resume();
        for (int i = 0; i < 2; i++) { // the first packet after resume may go on a socket made as it closed
            voipSwitch.registered.clear();
            provider.restart();
            await(() -> voipSwitch.registered.containsKey("1001") && SIPProvider.registered);
        }
    }

    @Test
    public void efTcpWithOneReceiveSlotStaysRegisteredAfterItAnswersTheSwitch() throws Exception {
        // no social bypass: every connection takes receive slot 0, and an answer of the app's is itself answered by nothing
        voipSwitch.settings.put("connectionMode", "103");
        voipSwitch.settings.put("encodingType", "103");
        voipSwitch.settings.put("enableSocialBypass", "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SipPhone phone = new SipPhone(voipSwitch, "1002");
        phone.register();
        startService("pass1001");
        await(() -> SIPProvider.registered);
        Thread.sleep(1500); // the registration's exchanges end: slot 0 is free when the app answers the call
        phone.call("1001");
        await(() -> phone.answers.contains("180 Ringing INVITE"));
        phone.cancel();
        // a keep-alive every 500 ms: four unanswered ones would unregister it
        Thread.sleep(4000);
        phone.close();
        assertTrue(SIPProvider.registered);
    }
}
