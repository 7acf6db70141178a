package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import voipswitch.SipPhone;
import voipswitch.VoipSwitch;

/** Each transport that provisioning can select: the app registers through it, each call's media reaches the player by its receiver, and incoming calls through it are accepted. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TransportsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> transports() {
        return Arrays.asList(new Object[][] {
            {"TCP", "signalingExtension=500", 1},
            {"XOR TCP", "signalingExtension=500 useXorEncoding=true", 1},
            {"TLS", "signalingExtension=501", 1},
            {"PTLS", "signalingExtension=502", 1},
            {"PTLS reconnecting", "signalingExtension=510", 1},
            {"RTMP", "signalingExtension=503", 1},
            {"HTTP", "signalingExtension=504 mediaEncodeExtension=504", 1},
            {"SSH", "signalingExtension=505 mediaEncodeExtension=505", 1},
            {"SSL", "signalingExtension=506", 1},
            {"MQTT", "signalingExtension=507 mediaEncodeExtension=507", 1},
            {"TCP EF Base64, two calls", "connectionMode=103 encodingType=103 mediaEncodeExtension=508 socialPacketSendingLimit=1", 2},
            {"TCP EF Base64 without social bypass (one receive slot), two calls", "connectionMode=103 encodingType=103 enableSocialBypass=0", 2},
            {"TCP single socket", "signalingExtension=509", 1},
            {"DNS", "signalingExtension=110 domain=switch.test", 1},
            {"DNS cipher", "signalingExtension=110 domain=switch.test useCipher=true", 1},
            {"DNS provisioning", "stunSelection=1 signalingExtension=110 domain=switch.test", 1},
            {"DNS over HTTPS, three calls", "signalingExtension=116 domain=switch.test", 3},
            {"UDP Base64", "signalingExtension=111", 1},
            {"Masked UDP", "connectionMode=106 signallingPacketSendingLimit=1", 1},
            {"QUIC", "signalingExtension=112", 1},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final VoipSwitch voipSwitch;
    private final int calls;
    private SipPhone phone;
    private ServiceController<DialerService> service;
    private final File played = new File(app.getFilesDir(), "audio_played.pcm");

    public TransportsTest(String name, String settings, int calls) throws Exception {
        this.calls = calls;
        voipSwitch = new VoipSwitch();
        voipSwitch.settings.remove("key");
        voipSwitch.settings.put("enableSocialBypass", "1");
        for (String setting : settings.split(" ")) {
            voipSwitch.settings.put(setting.split("=")[0], setting.split("=")[1]);
        }
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        phone.close();
        voipSwitch.stop();
    }

    @Before
    public void registerThroughIt() throws Exception {
        // the device's default ringtone, which an incoming call plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        voipSwitch.start(0, 0);
        phone = new SipPhone(voipSwitch, "1002");
        phone.register();
        service = register(voipSwitch, "pass1001");
        await(() -> SIPProvider.registered && voipSwitch.viaTransport("1001")); // the static state may still hold an earlier test's registration
    }

    @Test
    public void registersThroughItAndACallsMediaIsPlayed() throws Exception {
        for (int call = 1; call <= calls; call++) {
            service.get().sipProvider.startCall("1002");
            await(() -> SIPProvider.callState == CallState.CONNECTED);
            talk(played.length());
            if (call < calls) {
                service.get().sipProvider.hangUp();
                await(() -> SIPProvider.callState == CallState.READY);
            }
        }
    }

    @Test
    public void anIncomingCallThroughItIsAcceptedOnItsScreenAndItsMediaGoesBothWays() throws Exception {
        for (int call = 1; call <= calls; call++) {
            phone.answers.clear();
            phone.mediaPackets.set(0);
            phone.call("1001");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            screen.findViewById(R.id.accept_button).performClick();
            await(() -> phone.answers.contains("200 OK INVITE") && phone.mediaPackets.get() > 0);
            talk(played.length());
            if (call < calls) {
                phone.hangUp();
                await(() -> SIPProvider.callState == CallState.READY);
            }
        }
    }

    /** The phone sends a packet every 20 ms, as a phone in a call does, until the app has played two more (its relay link may come up after the call connects). */
    private void talk(long before) throws InterruptedException {
        await(() -> {
            try {
                phone.sendMedia(new byte[160], 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return played.length() >= before + 160 * 2;
        });
    }
}
