package app.media;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;

import app.codec.CodecProbe;

import app.media.receiver.DnsReceiverThread;
import app.media.receiver.HttpsDnsReceiverThread;
import app.media.receiver.PtlsReceiverThread;
import app.media.receiver.PtlsRelayReceiverThread;
import app.media.receiver.RtmpReceiverThread;
import app.media.receiver.TcpReceiverThread;
import app.media.receiver.TlsReceiverThread;
import app.media.receiver.UdpReceiverThread;
import app.transport.PtlsSocket;
import app.transport.RtmpSocket;
import app.transport.SslConnection;

import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

import mqtt.MqttPacketReader;
import tls.PtlsConnection;

/** The pieces of the receiving path that a call's µ-law test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private ServiceController<DialerService> service;
    private SIPProvider provider;
    private ServerSocket server;

    @Before
    public void provider() throws IOException {
        service = Robolectric.buildService(DialerService.class).create();
        provider = service.get().sipProvider;
        server = new ServerSocket(0, 10, loopback);
    }

    @After
    public void stop() throws IOException {
        server.close();
        service.destroy();
        SIPProvider.getConfig().reset();
    }

    @Test
    public void aLawDecodesToTheG711Values() {
        short[] pcm = new short[4];
        AlawCodec.getInstance().decode(new byte[] {(byte) 0xD5, 0x55, 0x2A, (byte) 0xAA}, 0, 4, pcm);
        assertArrayEquals(new short[] {8, -8, -32256, 32256}, pcm);
    }

    @Test
    public void theJitterBufferPlaysInSequenceOrderAcrossTheWrap() throws InterruptedException {
        PriorityPacketQueue queue = new PriorityPacketQueue(30, 800, 0);
        for (int sequence : new int[] {0, 65534, 65535}) {
            AudioPacket packet = new AudioPacket(10);
            packet.setSequence(sequence);
            queue.enqueue(packet);
        }
        assertEquals(65534, queue.dequeue().getSequence());
        assertEquals(65535, queue.dequeue().getSequence());
        assertEquals(0, queue.dequeue().getSequence());
    }

    /** The sequence comes from the RTP header after the provisioned prefix; a padding count larger than the payload drops the packet. */
    @Test
    public void rtpAfterAPrefixIsPlayedInItsSequenceAndOverPaddedPacketsAreDropped() throws Exception {
        SIPProvider.getConfig().rtpHeaderLength = 4; // provisioned
        RtpReceiver sink = new RtpReceiver(provider);
        long before = SIPProvider.receivedBytes;
        sink.receivePacket(rtp(0x0300, (byte) 0xA0, 20, (byte) 0xFF)); // padding bit, 255 bytes of padding in 20
        sink.receivePacket(rtp(0x1234, (byte) 0x80, 160, (byte) 0));
        await(() -> MediaDataPlayer.lastPlayedSeq == 0x1234);
        assertEquals(160, SIPProvider.receivedBytes - before);
        sink.release();
    }

    /** A 4-byte prefix (11 22 33 44), the RTP header with the sequence, then the payload whose last byte is given. */
    private static DatagramPacket rtp(int sequence, byte first, int payload, byte last) {
        byte[] data = new byte[4 + 12 + payload];
        data[0] = 0x11;
        data[1] = 0x22;
        data[2] = 0x33;
        data[3] = 0x44;
        data[4] = first;
        data[6] = (byte) (sequence >> 8);
        data[7] = (byte) sequence;
        data[data.length - 1] = last;
        return new DatagramPacket(data, data.length);
    }

    /**
     * Each receiver checks that it has nothing to read and then, before its wait(), stops at its
     * monitor, held here while the connection is attached (so the attach's notify comes first):
     * what then comes on the connection still reaches the sink.
     */
    @Test
    public void aConnectionAttachedJustBeforeTheReceiverWaitsIsRead() throws Exception {
        MediaDataPlayer player = MediaDataPlayer.getInstance(provider);
        RtpReceiver sink = new RtpReceiver(provider);

        DatagramSocket udp = new DatagramSocket(0, loopback);
        UdpReceiverThread udpReceiver = new UdpReceiverThread(provider, player, sink, null);
        readsWhatComes(sink, udpReceiver, () -> udpReceiver.attachSocket(udp),
                () -> udp.send(new DatagramPacket(new byte[20], 20, udp.getLocalSocketAddress())));
        udpReceiver.shutdown();

        Socket tcp = new Socket(loopback, server.getLocalPort());
        OutputStream tcpPeer = server.accept().getOutputStream();
        TcpReceiverThread tcpReceiver = new TcpReceiverThread(provider, player, sink);
        readsWhatComes(sink, tcpReceiver, () -> tcpReceiver.attachSocket(tcp, 0), () -> tcpPeer.write(new byte[] {0, 4, (byte) 0x80, 0, 0, 1}));
        tcpReceiver.shutdown();

        PtlsConnection tls = plain(new PtlsConnection());
        OutputStream tlsPeer = server.accept().getOutputStream();
        TlsReceiverThread tlsReceiver = new TlsReceiverThread(provider, player, sink);
        readsWhatComes(sink, tlsReceiver, () -> tlsReceiver.attachConnection(tls, 0), () -> tlsPeer.write(new byte[] {0, 4, (byte) 0x80, 0, 0, 1}));
        tls.close();

        PtlsSocket ptls = new PtlsSocket();
        ptls.connect((InetSocketAddress) server.getLocalSocketAddress());
        OutputStream ptlsPeer = server.accept().getOutputStream();
        PtlsReceiverThread ptlsReceiver = new PtlsReceiverThread(provider, player, sink);
        readsWhatComes(sink, ptlsReceiver, () -> ptlsReceiver.attachConnection(ptls, 0), () -> ptlsPeer.write(new byte[] {0x17, 3, 3, 0, 1, 0x30}));
        ptlsReceiver.shutdown();

        RtmpSocket rtmp = new RtmpSocket();
        rtmp.connect((InetSocketAddress) server.getLocalSocketAddress());
        OutputStream rtmpPeer = server.accept().getOutputStream();
        RtmpReceiverThread rtmpReceiver = new RtmpReceiverThread(provider, player, sink);
        readsWhatComes(sink, rtmpReceiver, () -> rtmpReceiver.attachConnection(rtmp, 0),
                () -> rtmpPeer.write(new byte[] {3, 0, 0, 0, 0, 0, 1, 8, 1, 0, 0, 0, 0x30}));
        rtmpReceiver.shutdown();

        SslConnection ssl = plain(new SslConnection());
        OutputStream sslPeer = server.accept().getOutputStream();
        PtlsRelayReceiverThread sslReceiver = new PtlsRelayReceiverThread(provider, player, sink);
        readsWhatComes(sink, sslReceiver, () -> sslReceiver.attachConnection(ssl, 0), () -> sslPeer.write(0x30));
        ssl.close();

        HttpsDnsReceiverThread dohReceiver = new HttpsDnsReceiverThread(provider, player, sink);
        readsWhatComes(sink, dohReceiver, () -> dohReceiver.attachConnection(answer()), () -> { }); // the answer is there at once
        dohReceiver.shutdown();

        // DNS: outside a call an answer is dropped and its query socket closed
        DatagramSocket dns = new DatagramSocket(0, loopback);
        DnsReceiverThread dnsReceiver = new DnsReceiverThread(provider, player, sink);
        attachJustBeforeItWaits(dnsReceiver, () -> dnsReceiver.attachSocket(dns, "switch.test"));
        dns.send(new DatagramPacket(new byte[20], 20, dns.getLocalSocketAddress()));
        await(dns::isClosed);
        dnsReceiver.shutdown();
        sink.release();
    }

    /** The next DNS query's socket, attached as the previous answer is read, stays open for its own answer. */
    @Test
    public void aDnsQuerySocketAttachedWhileAnAnswerIsReadStaysOpen() throws Exception {
        DnsReceiverThread receiver = new DnsReceiverThread(provider, MediaDataPlayer.getInstance(provider), new RtpReceiver(provider));
        DatagramSocket next = new DatagramSocket(0, loopback);
        DatagramSocket first = new DatagramSocket(0, loopback) {
            @Override
            public synchronized void receive(DatagramPacket p) throws IOException {
                super.receive(p);
                receiver.attachSocket(next, "switch.test"); // the poller's next query
            }
        };
        receiver.attachSocket(first, "switch.test");
        receiver.start();
        first.send(new DatagramPacket(new byte[20], 20, first.getLocalSocketAddress()));
        await(() -> first.isClosed() && receiver.getState() == Thread.State.WAITING);
        assertFalse(next.isClosed());
        receiver.shutdown();
    }

    /** A receiver given the connection it already reads keeps it open. */
    @Test
    public void theSameConnectionAttachedAgainStaysOpen() throws Exception {
        MediaDataPlayer player = MediaDataPlayer.getInstance(provider);
        RtpReceiver sink = new RtpReceiver(provider);

        PtlsConnection tls = plain(new PtlsConnection());
        TlsReceiverThread tlsReceiver = new TlsReceiverThread(provider, player, sink);
        tlsReceiver.attachConnection(tls, 0);
        tlsReceiver.attachConnection(tls, 0);
        assertFalse(tls.isClosed());

        RtmpSocket rtmp = new RtmpSocket();
        rtmp.connect((InetSocketAddress) server.getLocalSocketAddress());
        RtmpReceiverThread rtmpReceiver = new RtmpReceiverThread(provider, player, sink);
        rtmpReceiver.attachConnection(rtmp, 0);
        rtmpReceiver.attachConnection(rtmp, 0);
        assertFalse(rtmp.isClosed());

        SslConnection ssl = plain(new SslConnection());
        PtlsRelayReceiverThread sslReceiver = new PtlsRelayReceiverThread(provider, player, sink);
        sslReceiver.attachConnection(ssl, 0);
        sslReceiver.attachConnection(ssl, 0);
        assertFalse(ssl.isClosed());

        Socket tcp = new Socket(loopback, server.getLocalPort());
        TcpReceiverThread tcpReceiver = new TcpReceiverThread(provider, player, sink);
        tcpReceiver.attachSocket(tcp, 0);
        tcpReceiver.attachSocket(tcp, 0);
        assertFalse(tcp.isClosed());

        tls.close();
        rtmp.close();
        ssl.close();
        tcp.close();
        sink.release();
    }

    /** The MQTT framing (507) carries the packet after the provisioned prefix's place, and all of it reaches the player. */
    @Test
    public void mqttMediaAfterAPrefixReachesThePlayerWhole() throws Exception {
        SIPProvider.getConfig().rtpHeaderLength = 4; // provisioned
        SIPProvider.getConfig().mediaEncodeExtension = new ByteArray("507"); // provisioned
        RtpReceiver sink = new RtpReceiver(provider);
        TcpReceiverThread receiver = new TcpReceiverThread(provider, MediaDataPlayer.getInstance(provider), sink);
        Socket tcp = new Socket(loopback, server.getLocalPort());
        OutputStream peer = server.accept().getOutputStream();
        receiver.attachSocket(tcp, 0);
        receiver.start();
        long before = SIPProvider.receivedBytes;
        byte[] rtp = new byte[12 + 160];
        rtp[0] = (byte) 0x80;
        rtp[2] = 0x56;
        rtp[3] = 0x78;
        // the PUBLISH's payload: the prefix's place, the packet's length and the packet
        byte[] body = new byte[4 + 2 + rtp.length];
        body[4] = (byte) (rtp.length >> 8);
        body[5] = (byte) rtp.length;
        System.arraycopy(rtp, 0, body, 6, rtp.length);
        peer.write(MqttPacketReader.publish(body, 0, body.length));
        await(() -> MediaDataPlayer.lastPlayedSeq == 0x5678);
        assertEquals(160, SIPProvider.receivedBytes - before);
        receiver.shutdown();
        sink.release();
    }

    /** A packet whose two length bytes come in two reads keeps its length, over TCP and TLS. */
    @Test
    public void aLengthSplitAcrossReadsKeepsTheFraming() throws Exception {
        MediaDataPlayer player = MediaDataPlayer.getInstance(provider);
        RtpReceiver sink = new RtpReceiver(provider);
        Socket tcp = new Socket(loopback, server.getLocalPort());
        Socket tcpPeer = server.accept();
        TcpReceiverThread tcpReceiver = new TcpReceiverThread(provider, player, sink);
        tcpReceiver.attachSocket(tcp, 0);
        tcpReceiver.start();
        PtlsConnection tls = plain(new PtlsConnection());
        Socket tlsPeer = server.accept();
        TlsReceiverThread tlsReceiver = new TlsReceiverThread(provider, player, sink);
        tlsReceiver.attachConnection(tls, 0);
        tlsReceiver.start();
        int sequence = 0x2345;
        for (Socket peer : new Socket[] {tcpPeer, tlsPeer}) {
            long before = SIPProvider.receivedBytes;
            byte[] rtp = new byte[12 + 160];
            rtp[0] = (byte) 0x80;
            rtp[2] = (byte) (sequence >> 8);
            rtp[3] = (byte) sequence;
            peer.getOutputStream().write(0);
            Thread.sleep(100);
            peer.getOutputStream().write(rtp.length);
            peer.getOutputStream().write(rtp);
            int played = sequence;
            await(() -> MediaDataPlayer.lastPlayedSeq == played);
            assertEquals(160, SIPProvider.receivedBytes - before);
            sequence++;
        }
        tcpReceiver.shutdown();
        tls.close();
        sink.release();
    }

    /** A TLS stream that ends inside a packet parks the receiver until another connection comes; shutdown ends it, and the relay's. */
    @Test
    public void aTlsStreamEndingInsideAPacketParksTheReceiverUntilShutdown() throws Exception {
        PtlsConnection tls = plain(new PtlsConnection());
        Socket peer = server.accept();
        RtpReceiver sink = new RtpReceiver(provider);
        TlsReceiverThread receiver = new TlsReceiverThread(provider, MediaDataPlayer.getInstance(provider), sink);
        receiver.attachConnection(tls, 0);
        receiver.start();
        peer.getOutputStream().write(new byte[] {0, 100, 1, 2});
        peer.close();
        await(() -> receiver.getState() == Thread.State.WAITING);
        PtlsRelayReceiverThread relay = new PtlsRelayReceiverThread(provider, MediaDataPlayer.getInstance(provider), sink);
        relay.start();
        await(() -> relay.getState() == Thread.State.WAITING); // run() has begun: it sets running itself
        receiver.shutdown();
        relay.shutdown();
        receiver.join(5000);
        relay.join(5000);
        assertFalse(receiver.isAlive() || relay.isAlive());
        sink.release();
    }

    /** A call's audio is not written where other apps can read it. */
    @Test
    public void thePlayerKeepsNoCallAudioInSharedStorage() throws Exception {
        MediaDataPlayer.getInstance(provider);
        File shared = Environment.getExternalStorageDirectory();
        File own = RuntimeEnvironment.getApplication().getFilesDir();
        await(() -> new File(own, "audio_played.pcm").exists() && new File(own, "audio_received.g729").exists());
        assertFalse(new File(shared, "audio_played.pcm").exists());
        assertFalse(new File(shared, "audio_received.g729").exists());
    }

    /** When the encoder's capabilities cannot be read, the fallback configures an H.264 encoder (a decoder refuses the encode flag, as on a device) and records the colour format it takes. */
    @Test
    public void theCodecProbesFallbackConfiguresAnEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.h263.encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/3gpp2", 176, 144))
                        .setIsEncoder(true).setColorFormats(new int[] {21}).build()).build()); // no capabilities for video/3gpp itself
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1024, 1024, (in, out) -> { }));
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1024, 1024, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) {
                    throw new IllegalStateException("a decoder does not encode");
                }
            }
        }));
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("codecs", 0);
        CodecProbe.probeEncoder("video/3gpp", preferences);
        assertEquals("21", preferences.getString("video_available_mediacodec_colorformat_for_h264", null));
    }

    /** With no ringtone to play, an incoming call still rings and its end restores the audio mode. */
    @Test
    public void ringingWithoutARingtoneEndsAsItStarted() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        RingtoneController ringer = new RingtoneController(RuntimeEnvironment.getApplication());
        ringer.startRinging();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        ringer.stopRinging(false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(RingtoneController.ringing);
    }

    /** Holds the receiver's monitor while it starts: it checks that it has nothing to read and stops there, before its wait(); then attaches. */
    private static void attachJustBeforeItWaits(Thread receiver, IoAction attach) throws Exception {
        synchronized (receiver) {
            receiver.start();
            await(() -> blockedOn(receiver, receiver));
            attach.run();
        }
    }

    /** After that attach, what comes on the connection reaches the sink: the receiver stops at the sink's monitor, held here. */
    private static void readsWhatComes(RtpReceiver sink, Thread receiver, IoAction attach, IoAction send) throws Exception {
        synchronized (sink) {
            attachJustBeforeItWaits(receiver, attach);
            send.run();
            await(() -> blockedOn(receiver, sink));
        }
    }

    private static boolean blockedOn(Thread thread, Object lock) {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        return info != null && info.getThreadState() == Thread.State.BLOCKED
                && (lock.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(lock))).equals(info.getLockName());
    }

    private interface IoAction {
        void run() throws Exception;
    }

    /** The connection on a plain socket to the server (the TLS layer is not what is tested). */
    private <T extends PtlsConnection> T plain(T connection) throws Exception {
        Field socket = PtlsConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        socket.set(connection, new Socket(loopback, server.getLocalPort()));
        return connection;
    }

    /** A DNS-over-HTTPS answer that has arrived (empty). */
    private static HttpsURLConnection answer() throws IOException {
        return new HttpsURLConnection(new URL("https://127.0.0.1/dns-query")) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }
}
