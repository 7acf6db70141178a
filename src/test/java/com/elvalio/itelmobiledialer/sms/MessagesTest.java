package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SmsSender;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import voipswitch.SipPhone;
import voipswitch.VoipSwitch;

/** IMs between the app (user 1001) and a second client (1002) registered at the switch replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private VoipSwitch voipSwitch;
    private DatagramSocket peer;
    private ServiceController<DialerService> service;

    @Before
    public void registerBoth() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.settings.remove("key"); // plain datagrams, so that the peer reads them
        voipSwitch.start(0, 0);
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(10000);
        voipSwitch.registered.put("1002", (InetSocketAddress) peer.getLocalSocketAddress());
        ContactRepository.getInstance(app).deleteThread("1002"); // the store outlives a test
        service = register(voipSwitch, "pass1001");
        await(() -> SIPProvider.registered);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        peer.close();
        voipSwitch.stop();
    }

    private String receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4000], 4000);
        peer.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** The next datagram the peer gets that starts with the given text (others, resent ones too, skipped). */
    private String receive(String start) throws Exception {
        String message;
        do {
            message = receive();
        } while (!message.startsWith(start));
        return message;
    }

    private void send(String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), voipSwitch.switchPort()));
    }

    private static String header(String message, String name) {
        int start = message.indexOf(name + ": ") + name.length() + 2;
        return message.substring(start, message.indexOf("\r\n", start));
    }

    private ShowSMSDetailsActivity openThread(String number) {
        return Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent(app, ShowSMSDetailsActivity.class).putExtra("number", number)).setup().get();
    }

    private void sendFromThread(ShowSMSDetailsActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.sms_message_text)).setText(text);
        thread.findViewById(R.id.send_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a list's row, bound to its present data. */
    private static View row(ShowSMSDetailsActivity thread, int position) {
        ListView list = thread.findViewById(R.id.sms_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static int statusIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getDrawable()).getCreatedFromResId();
    }

    /** The peer's 200 OK to a request of the app. */
    private void answerOk(String message) throws Exception {
        send("SIP/2.0 200 OK\r\nFrom: " + header(message, "From") + "\r\nTo: " + header(message, "To")
                + "\r\nCall-ID: " + header(message, "Call-ID") + "\r\nCSeq: " + header(message, "CSeq") + "\r\nContent-Length: 0\r\n\r\n");
    }

    /** A MESSAGE from the peer (1002) to the app (1001). */
    private void sendToApp(String callId, String headers, String body) throws Exception {
        send("MESSAGE sip:1001@127.0.0.1 SIP/2.0\r\nFrom: <sip:1002@127.0.0.1>;tag=7\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: " + callId
                + "\r\nCSeq: 1 MESSAGE\r\n" + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    @Test
    public void aMessageTypedInTheThreadReachesTheOtherClientAndTurnsDelivered() throws Exception {
        ShowSMSDetailsActivity thread = openThread("1002");
        sendFromThread(thread, "hello there");
        String message = receive();
        assertTrue(message, message.startsWith("MESSAGE sip:1002@") && message.endsWith("\r\n\r\nhello there"));
        await(() -> thread.rowCount == 1 && statusIcon(row(thread, 0)) == R.drawable.ims_sending_pending);
        answerOk(message);
        await(() -> statusIcon(row(thread, 0)) == R.drawable.sms_successful);
        String ack;
        do {
            ack = receive();
        } while (ack.startsWith("MESSAGE"));
        assertTrue(ack, ack.startsWith("ACK sip:1002@"));
    }

    @Test
    public void messagesTheOtherClientAnswersAtOnceAllTurnDelivered() throws Exception {
        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    String message = receive();
                    if (message.startsWith("MESSAGE")) answerOk(message);
                }
            } catch (Exception closed) {
                // the peer closed, or the app sent nothing more
            }
        });
        answering.start();
        ShowSMSDetailsActivity thread = openThread("1002");
        for (int i = 0; i < 10; i++) sendFromThread(thread, "quick " + i);
        await(() -> thread.rowCount == 10 && IntStream.range(0, 10).allMatch(i -> statusIcon(row(thread, i)) == R.drawable.sms_successful));
    }

    @Test
    public void aMessageToTheSwitchsScriptedPhoneTurnsDelivered() throws Exception {
        SipPhone phone = new SipPhone(voipSwitch, "1002"); // as the switch's main starts it
        phone.register();
        try {
            ShowSMSDetailsActivity thread = openThread("1002");
            sendFromThread(thread, "to the phone");
            await(() -> thread.rowCount == 1 && statusIcon(row(thread, 0)) == R.drawable.sms_successful);
        } finally {
            phone.close();
        }
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        service.get().sipProvider.messageProcessor.sendText("1002", "", false); // not through the screen either
        ShowSMSDetailsActivity thread = openThread("1002");
        sendFromThread(thread, "");
        sendFromThread(thread, "second");
        assertTrue(receive().endsWith("\r\n\r\nsecond"));
        await(() -> thread.rowCount == 1);
    }

    @Test
    public void aLongMessageTypedInTheThreadGoesInPartsOfTheirOwnCallIds() throws Exception {
        String part = new String(new char[425]);
        sendFromThread(openThread("1002"), part.replace('\0', 'a') + part.replace('\0', 'b') + part.replace('\0', 'c') + "and the end");
        Map<String, String> callIds = new HashMap<>(); // a part's text, its Call-ID
        for (int i = 0; i < 40 && callIds.size() < 4; i++) { // the parts not answered are sent again and again
            String message = receive("MESSAGE");
            callIds.put(message.substring(message.indexOf("\r\n\r\n") + 4), header(message, "Call-ID"));
        }
        assertEquals(4, new HashSet<>(callIds.values()).size());
    }

    @Test
    public void aMessageTypedWhileUnregisteredJustAfterAnAnsweredOneIsSentToo() throws Exception {
        // unregistered, and no password to register again with: the queue's loop waits a second before each message of a pass
        app.getSharedPreferences("MobileDialer", 0).edit().putString("password", "").commit();
        SIPProvider.registered = false;
        ShowSMSDetailsActivity thread = openThread("1002");
        sendFromThread(thread, "one");
        answerOk(receive("MESSAGE"));
        receive("ACK");
        Thread.sleep(500); // within the second that the pass after the ACK waits
        sendFromThread(thread, "two");
        while (!receive("MESSAGE").endsWith("\r\n\r\ntwo")) {
            // "two" comes, or receive times out
        }
    }

    @Test
    public void aThreadReturnedToAfterAnotherOneDeletesItsOwnMessages() throws Exception {
        ContactRepository store = ContactRepository.getInstance(app);
        store.deleteThread("1003");
        store.insertSms("1002", "mine", 3, 1000);
        store.insertSms("1003", "the other's", 3, 2000);
        ActivityController<ShowSMSDetailsActivity> first = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent(app, ShowSMSDetailsActivity.class).putExtra("number", "1002")).setup();
        first.pause().stop();
        openThread("1003");
        first.restart().resume().get().findViewById(R.id.delete_sms_thread).performClick();
        assertEquals(0, store.getThreadMessages("1002").getCount());
        assertEquals(1, store.getThreadMessages("1003").getCount());
        store.deleteThread("1003");
    }

    @Test
    public void aLongMessageArrivesInPartsAndIsShownWhole() throws Exception {
        String first = new String(new char[425]).replace('\0', 'a');
        sendToApp("part2@peer", "Timestamp: 5000\r\nX-iTelMultiPartIM: 2/2\r\n", "and the end");
        sendToApp("part1@peer", "Timestamp: 5000\r\nX-iTelMultiPartIM: 1/2\r\n", first);
        ShowSMSDetailsActivity thread = openThread("1002");
        await(() -> thread.rowCount == 1 && ((TextView) row(thread, 0).findViewById(R.id.content_text)).getText().toString().equals(first + "and the end"));
    }

    /** The history's row of a number, or null. */
    private static View historyRow(SMSHistoryFragmentActivity history, String number) {
        ListView list = history.findViewById(R.id.sms_history_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.sms_history_name)).getText().toString().equals(number)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aMessageSentToTheAppIsStoredListedAndNotified() throws Exception {
        sendToApp("hi@peer", "Timestamp: 7000\r\n", "hi :)");
        assertTrue(receive().startsWith("SIP/2.0 200 OK"));
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        await(() -> historyRow(history, "1002") != null);
        assertEquals("hi :)", ((TextView) historyRow(history, "1002").findViewById(R.id.sms_history_content)).getText().toString());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10002) != null);
    }

    @Test
    public void theHistoryListsThreadsAndDeletesTheSelectedOnes() throws Exception {
        ContactRepository.getInstance(app).insertSms("1002", "to keep", 0, 1000);
        ContactRepository.getInstance(app).insertSms("1003", "to delete", 3, 2000);
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        await(() -> historyRow(history, "1003") != null && historyRow(history, "1002") != null);
        historyRow(history, "1003").findViewById(R.id.sms_history_check).performClick();
        history.findViewById(R.id.delete_selected).performClick();
        await(() -> historyRow(history, "1003") == null);
        assertTrue(historyRow(history, "1002") != null);
        history.findViewById(R.id.select_all).performClick();
        history.findViewById(R.id.delete_selected).performClick();
        await(() -> ((ListView) history.findViewById(R.id.sms_history_list)).getAdapter().getCount() == 0);
    }

    @Test
    public void aRowsContextMenuDeletesThatRow() throws Exception {
        ContactRepository.getInstance(app).insertSms("1002", "first", 3, 1000);
        ContactRepository.getInstance(app).insertSms("1002", "second", 3, 2000);
        ShowSMSDetailsActivity thread = openThread("1002");
        ListView list = thread.findViewById(R.id.sms_list);
        await(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.sms_content).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 1, 1); // delete_item
        await(() -> thread.rowCount == 1);
        assertEquals("first", ((TextView) row(thread, 0).findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void twoSmsSentInARowEachSaveTheirOwnResult() throws Exception {
        SmsSender sender = new SmsSender(service.get().sipProvider);
        ContactRepository.getInstance(app).deleteThread("1003");
        Function<String, String> saved = number -> {
            try (Cursor rows = ContactRepository.getInstance(app).getMessageHistory(100)) {
                while (rows.moveToNext()) {
                    if (rows.getString(1).equals(number)) return rows.getString(2) + " " + rows.getInt(3);
                }
                return null;
            }
        };
        sender.sendSms("1002", "first");
        sender.sendSms("1003", "second");
        Thread.sleep(500); // the first is on its way when the switch's success (code 0x0401, id 1002) comes
        sender.handleResponse(new ByteArray("\u0004\u0001\u0001\u0002\u0000\u00041002"));
        assertEquals("first 0", saved.apply("1002"));
        ByteArray second = new ByteArray("\u0004\u0001\u0001\u0002\u0000\u00041003");
        await(() -> {
            sender.handleResponse(second); // answered once the second is on its way
            return "second 0".equals(saved.apply("1003"));
        });
    }
}
