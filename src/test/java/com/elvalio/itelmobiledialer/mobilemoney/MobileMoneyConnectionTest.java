package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import protocol.MessageCodec;

@RunWith(RobolectricTestRunner.class)
public class MobileMoneyConnectionTest {
    @Test
    public void frameSplitAcrossSegmentsIsReadWhole() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MobileMoneyConnection.setConnectionParams(listener.getLocalPort(), "1001", "secret1001", "127.0.0.1");
            MobileMoneyConnection connection = MobileMoneyConnection.getInstance(RuntimeEnvironment.getApplication());
            connection.connect();
            MessageCodec banks = new MessageCodec(1157);
            banks.begin();
            banks.addString(776, "BDT");
            banks.addString(1100, "bKash");
            banks.addString(1100, "Nagad");
            byte[] frame = MessageCodec.encode(banks.build());
            DialerProtocol.setTotalLength(frame);
            try (Socket peer = listener.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write(frame, 0, 12);
                out.flush();
                Thread.sleep(200);
                out.write(frame, 12, frame.length - 12);
                await(() -> connection.bankList != null);
                assertEquals(Arrays.asList("bKash", "Nagad"), connection.bankList.operatorNames);
            } finally {
                connection.closeConnection();
            }
        }
    }
}
