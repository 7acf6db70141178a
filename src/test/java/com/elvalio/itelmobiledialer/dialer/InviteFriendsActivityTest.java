package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {
    private VoipSwitch voipSwitch;
    private DatagramSocket friend;
    private ServiceController<DialerService> service;

    @After
    public void stop() throws Exception {
        service.destroy();
        friend.close();
        voipSwitch.stop();
    }

    @Test
    public void anInviteBySmsReachesTheFriendThroughTheSwitch() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.settings.remove("key"); // plain datagrams, so that the friend reads them
        voipSwitch.start(0, 0);
        friend = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        friend.setSoTimeout(10000);
        voipSwitch.registered.put("1002", (InetSocketAddress) friend.getLocalSocketAddress());
        service = AppStart.register(voipSwitch, "pass1001");
        AppStart.await(() -> SIPProvider.registered);

        InviteFriendsActivity activity = Robolectric.setupActivity(InviteFriendsActivity.class);
        activity.invite("1002");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DatagramPacket packet = new DatagramPacket(new byte[4000], 4000);
        friend.receive(packet);
        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        assertTrue(message, message.startsWith("MESSAGE sip:1002@") && message.endsWith("\r\n\r\n" + activity.getString(R.string.sms_content)));
    }
}
