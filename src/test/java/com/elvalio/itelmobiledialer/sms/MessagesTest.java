package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
        app.getSharedPreferences("MobileDialer", 0).edit()
                .putString("provisioning_address", "127.0.0.1:" + voipSwitch.provisioningPort())
                .putString("op_code", "100").putString("username", "1001").putString("password", "pass1001").commit();
        service = Robolectric.buildService(DialerService.class).create();
        await(() -> SIPProvider.registered);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        peer.close();
        voipSwitch.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4000], 4000);
        peer.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private void send(String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), voipSwitch.switchPort()));
    }

    private static String header(String message, String name) {
        int start = message.indexOf(name + ": ") + name.length() + 2;
        return message.substring(start, message.indexOf("\r\n", start));
    }

    /** The thread of a number: "type:content" per row. */
    private String thread(String number) {
        Cursor rows = ContactRepository.getInstance(app).getThreadMessages(number);
        StringBuilder text = new StringBuilder();
        while (rows.moveToNext()) {
            text.append(rows.getInt(rows.getColumnIndex("type"))).append(':').append(rows.getString(rows.getColumnIndex("content"))).append(';');
        }
        rows.close();
        return text.toString();
    }

    private void sendFromScreen(String number, String text) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION)
                .putExtra("sendsms", "").putExtra("to1", new String[]{number}).putExtra("compose", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentMessageReachesTheOtherClientAndTurnsDelivered() throws Exception {
        sendFromScreen("1002", "");
        sendFromScreen("1002", "hello there");
        String message = receive();
        assertTrue(message, message.startsWith("MESSAGE sip:1002@") && message.endsWith("\r\n\r\nhello there"));
        assertEquals("2:hello there;", thread("1002"));
        send("SIP/2.0 200 OK\r\nFrom: " + header(message, "From") + "\r\nTo: " + header(message, "To")
                + "\r\nCall-ID: " + header(message, "Call-ID") + "\r\nCSeq: " + header(message, "CSeq") + "\r\nContent-Length: 0\r\n\r\n");
        await(() -> thread("1002").equals("0:hello there;"));
        String ack;
        do {
            ack = receive();
        } while (ack.startsWith("MESSAGE"));
        assertTrue(ack, ack.startsWith("ACK sip:1002@"));
    }
}
