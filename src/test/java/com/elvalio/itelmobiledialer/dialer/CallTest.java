package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.contacts.ContactRepository;
import app.media.RtpReceiver;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallNotificationHelper;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import voipswitch.SipPhone;
import voipswitch.VoipSwitch;

/** Calls between the app (account 1001) and the switch replacement's phone 1002, from the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallTest.PacedAudioTrack.class, CallTest.FocusAudioManager.class})
public class CallTest {
    /** A speaker that takes its samples at 8 kHz, as a device's AudioTrack does. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] audio, int offset, int size, int format, boolean blocking) throws InterruptedException {
            Thread.sleep(size / 8);
            return size;
        }
    }

    /** An audio manager that counts the audio focus requests not yet abandoned. */
    @Implements(AudioManager.class)
    public static class FocusAudioManager extends ShadowAudioManager {
        int focusHeld;

        @Implementation
        protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int stream, int duration) {
            focusHeld++;
            return super.requestAudioFocus(listener, stream, duration);
        }

        @Implementation
        protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
            focusHeld--;
            return super.abandonAudioFocus(listener);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private VoipSwitch voipSwitch;
    private SipPhone phone;
    private ServiceController<DialerService> service;

    @Before
    public void register() throws Exception {
        // a microphone that gives 20 ms of audio per read, as a device's does
        // CallNotificationHelper keeps the first context it is given: this test's application
        Field helper = CallNotificationHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // LocalBroadcastManager keeps the receivers of earlier tests' call screens: only this test's screens are to hear the dialer
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // the device's default ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        phone = new SipPhone(voipSwitch, "1002");
        phone.register();
        phone.autoAnswer = false;
        service = AppStart.register(voipSwitch, "pass1001");
        await(() -> SIPProvider.registered);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        phone.close();
        voipSwitch.stop();
        ShadowAudioRecord.clearSource();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static View key(View screen, int table, char label) {
        int index = "123456789*0#".indexOf(label);
        return ((TableRow) ((TableLayout) screen.findViewById(table)).getChildAt(index / 3)).getChildAt(index % 3);
    }

    /** Dials the number on the dial pad tab; the service opens the call screen (callScreen). */
    private void dial(String number) {
        ITelMobileDialerGUI dialPad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        for (char c : number.toCharArray()) {
            key(dialPad.getWindow().getDecorView(), R.id.dialpad, c).performClick();
        }
        dialPad.findViewById(R.id.call_button).performClick();
    }

    private CallFrameGUIActivity callScreen() throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CallFrameGUIActivity.class, intent).setup().get();
    }

    /** Dials 1002, which answers once the call screen is up. */
    private CallFrameGUIActivity connectedCall() throws Exception {
        dial("1002");
        CallFrameGUIActivity screen = callScreen();
        assertTrue(awaitRequest("INVITE").startsWith("INVITE sip:1002@"));
        phone.answer();
        awaitStatus(screen, R.string.connected);
        return screen;
    }

    private static void awaitStatus(CallFrameGUIActivity screen, int status) throws InterruptedException {
        TextView view = screen.findViewById(R.id.statustview);
        await(() -> view.getText().toString().equals(screen.getString(status)));
    }

    /** The next request of that method that reached the phone (earlier ones of other methods are dropped). */
    private String awaitRequest(String method) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            for (String request = phone.requests.poll(); request != null && found[0] == null; request = phone.requests.poll()) {
                found[0] = request.startsWith(method + " ") ? request : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void assertLogRow(int type) {
        try (Cursor rows = ContactRepository.getInstance(app).queryAll()) {
            assertTrue(rows.moveToFirst());
            assertEquals("1002", rows.getString(rows.getColumnIndexOrThrow("number")));
            assertEquals(type, rows.getInt(rows.getColumnIndexOrThrow("type")));
        }
    }

    @Test
    public void aNumberDialledOnTheDialPadConnectsAndItsDurationAndLinkQualityShow() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", ((TextView) screen.findViewById(R.id.timertview)).getText().toString());
        phone.sendMedia(new byte[160], 10);
        await(() -> RtpReceiver.getPacketCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView quality = screen.findViewById(R.id.link_quality);
        assertEquals(screen.getString(R.string.quality_good), quality.getText().toString());
        assertEquals(View.VISIBLE, quality.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.link_quality_image).getVisibility());
    }

    @Test
    public void aCallAnsweredBeforeItsScreenOpensShowsConnected() throws Exception {
        phone.autoAnswer = true;
        dial("1002");
        await(() -> SIPProvider.callState == CallState.CONNECTED);
        CallFrameGUIActivity screen = callScreen();
        assertEquals(screen.getString(R.string.connected), ((TextView) screen.findViewById(R.id.statustview)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quality_bar).getVisibility());
    }

    @Test
    public void aKeyPadDigitAndMuteReachTheSwitch() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        key(screen.getWindow().getDecorView(), R.id.tableLayout, '5').performClick();
        assertTrue(awaitRequest("INFO").contains("Signal=5"));
        await(() -> phone.mediaPackets.get() > 0);
        screen.findViewById(R.id.mute_button).performClick();
        await(() -> SIPProvider.getConfig() != null && service.get().sipProvider.muted);
        Thread.sleep(100);
        int sent = phone.mediaPackets.get();
        Thread.sleep(300);
        assertEquals(sent, phone.mediaPackets.get());
    }

    @Test
    public void audioFromThePeerIsDecodedAndPlayed() throws Exception {
        connectedCall();
        byte[] payload = new byte[160];
        byte[] ulaw = {0x00, (byte) 0x80, 0x0F, (byte) 0xFF};
        for (int i = 0; i < payload.length; i++) {
            payload[i] = ulaw[i % 4];
        }
        phone.sendMedia(payload, 10);
        File played = new File(app.getFilesDir(), "audio_played.pcm");
        await(() -> played.length() >= 160 * 2);
        ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(played.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] pcm = {-32124, 32124, -16764, 0};
        for (int i = 0; i < 160; i++) {
            assertEquals(pcm[i % 4], samples.getShort());
        }
    }

    @Test
    public void theAppEndsTheCallAndItsRowIsStored() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        screen.findViewById(R.id.endcall_button).performClick();
        awaitRequest("BYE");
        await(() -> SIPProvider.callState == CallState.READY && screen.isFinishing());
        assertLogRow(android.provider.CallLog.Calls.OUTGOING_TYPE);
        screen.onDestroy();
        assertEquals(0, ((FocusAudioManager) Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE))).focusHeld);
    }

    @Test
    public void aRingingAfterTheAnswerLeavesTheCallConnected() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        phone.ring();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallState.CONNECTED, SIPProvider.callState);
        assertEquals(screen.getString(R.string.connected), ((TextView) screen.findViewById(R.id.statustview)).getText().toString());
    }

    @Test
    public void thePeerEndsTheCallAndItsRowIsStored() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        phone.hangUp();
        await(() -> screen.isFinishing());
        assertLogRow(android.provider.CallLog.Calls.OUTGOING_TYPE);
    }

    @Test
    public void anIncomingCallShowsTheCallScreenAndIsAccepted() throws Exception {
        phone.call("1001");
        CallFrameGUIActivity screen = callScreen();
        assertEquals("incoming", screen.getIntent().getStringExtra("from_dialer"));
        awaitStatus(screen, R.string.incoming_call);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, notifications.getNotification(40006).actions.length);
        screen.findViewById(R.id.accept_button).performClick();
        await(() -> phone.answers.contains("200 OK INVITE"));
        awaitStatus(screen, R.string.connected);
        assertNull(notifications.getNotification(40006));
    }

    @Test
    public void theRecentsTabShowsAMissedCallAndACallsDuration() throws Exception {
        phone.call("1001");
        callScreen();
        phone.cancel();
        await(() -> SIPProvider.callState == CallState.READY);
        CallFrameGUIActivity screen = connectedCall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.findViewById(R.id.endcall_button).performClick();
        await(() -> SIPProvider.callState == CallState.READY);
        RootActivity root = AppStart.tabHost(service);
        root.getTabHost().setCurrentTab(0);
        ListView list = root.getTabHost().getCurrentView().findViewById(R.id.call_log_list);
        await(() -> list.getAdapter().getCount() >= 2);
        IntFunction<String> type = row -> ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.call_log_type)).getText().toString();
        assertEquals("Outgoing 00:05", type.apply(0));
        assertEquals("Missed 00:00", type.apply(1));
    }

    @Test
    public void anIncomingCallIsRejected() throws Exception {
        phone.call("1001");
        CallFrameGUIActivity screen = callScreen();
        screen.findViewById(R.id.decline_button).performClick();
        await(() -> phone.answers.contains("486 Busy Here INVITE"));
        assertLogRow(android.provider.CallLog.Calls.REJECTED_TYPE);
    }
}
