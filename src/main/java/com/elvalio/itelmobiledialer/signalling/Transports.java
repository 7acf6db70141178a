package com.elvalio.itelmobiledialer.signalling;

import app.dns.DnsUtil;
import app.media.MediaDataPlayer;
import app.media.RtpReceiver;
import app.media.receiver.DnsReceiverThread;
import app.media.receiver.HttpsDnsReceiverThread;
import app.media.receiver.PtlsReceiverThread;
import app.media.receiver.PtlsRelayReceiverThread;
import app.media.receiver.RtmpReceiverThread;
import app.media.receiver.TcpReceiverThread;
import app.media.receiver.TlsReceiverThread;
import app.signalling.socket.TcpSignallingSocketManager;
import app.signalling.socket.TcpSocketManager2;
import app.signalling.socket.TlsSocketManager;
import app.transport.PtlsSocket;
import app.transport.RtmpSocket;
import app.transport.SslConnection;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.HttpPacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.TcpFrameDecoder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.hbb20.Base64InPlace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;
import mqtt.MqttPacketReader;
import sip.receiver.HttpsDnsRecvThread;
import sip.receiver.MqttRecvThread;
import sip.receiver.PtlsRecvThread;
import sip.receiver.QuicRecvThread;
import sip.receiver.SipTcpReceiver;
import sip.receiver.SslReceiveThread;
import sip.receiver.StunReceiver;
import sip.receiver.TcpRecvThread;
import sip.receiver.TlsAutoSignupReceiver;
import sip.receiver.TlsRecvThread;
import sip.receiver.UdpReceiveThread;
import sip.receiver.UdpReceiver;
import tls.PtlsConnection;

/**
 * The transports that provisioning selects besides plain UDP, by StunInfo.signalingExtension
 * (connection mode 103 is the "EF" TCP one, 508); SIPProvider's wire format lists them. Once
 * provisioned, every signalling message goes through the selected transport and its receive
 * threads hand the switch's messages to the provider. In a call under social bypass
 * (enableSocialBypass=1) the media comes from the switch's relay over a connection of the same
 * transport, opened with "MEDIA &lt;port of the call's media socket&gt;" and read by the
 * transport's media receive thread; over the UDP-type ones (UDP, masked UDP, 111, 112) the relay
 * sends to the media socket itself. The DNS provisioning path (StunReceiver) is here too.
 */
final class Transports {
    private final SIPProvider provider;
    private String extension = "";
    private TcpSignallingSocketManager ef;
    private TcpSocketManager2 tcp;
    private TlsSocketManager tls;
    /** The connection of the transports that no socket manager holds, and its receive thread. */
    private Object link;
    private Thread receiver;
    private Object mediaLink;
    private Thread media;
    /** The DNS provisioning path's receive thread. */
    private StunReceiver stun;
    /** The media poller of the current call (DNS, DNS over HTTPS); another one stops. */
    private volatile Thread poller;

    Transports(SIPProvider provider) {
        this.provider = provider;
    }

    private static StunInfo config() {
        return SIPProvider.getConfig();
    }

    private static InetSocketAddress address() {
        return ProtocolInfo.getSocketAddress(config().getCurrentSignalingProtocol().getAddressList().get(0));
    }

    /** Once provisioned: the selected transport's socket manager, or none until the first send. */
    synchronized void open() {
        close();
        DialerService.connectionMode = config().connectionMode;
        DialerService.serviceType = config().connectionMode; // 106: UdpReceiver unmasks the switch's answers
        SIPProvider.useCipher = config().useCipher;
        DialerService.encodingType = config().encodingType;
        extension = DialerService.connectionMode == 103 ? "508" : config().getCurrentSignalingExtension();
        if (extension.equals("508")) {
            ef = new TcpSignallingSocketManager(provider);
            ef.resume();
        } else if (extension.equals("500") || extension.equals("504")) {
            tcp = new TcpSocketManager2(provider);
            tcp.resume();
        } else if (extension.equals("501")) {
            tls = new TlsSocketManager(provider);
            tls.resume();
        }
    }

    /** Sends a (scrambled) signalling message; false when it goes by UdpSocketManager (plain UDP). */
    boolean send(ByteArray wire) throws IOException {
        ByteArray message = new ByteArray(wire.length * 2 + 300); // Base64 and the HTTP head are added in place
        message.append(wire);
        switch (extension) {
            case "":
            case "0":
                return false;
            case "508":
                ef.send(message);
                return true;
            case "500":
            case "504":
                tcp.send(message);
                return true;
            case "501":
                tls.send(message);
                return true;
            case "110": // a query on a socket of its own, whose one answer UdpReceiver reads (then closes it)
                DatagramSocket socket = new DatagramSocket();
                byte[] query = DnsUtil.query(wire.getBytes(), config().domain, SIPProvider.useCipher);
                socket.send(new DatagramPacket(query, query.length, address()));
                if (receiver == null) {
                    receiver = start(new UdpReceiver(provider, "SIPRecvThreadDNS", socket, config().domain));
                } else {
                    ((UdpReceiver) receiver).replaceSocketWithKey(socket, 0, config().domain);
                }
                return true;
            case "116":
                HttpsURLConnection request = doh(wire.getBytes());
                if (receiver == null) {
                    receiver = start(new HttpsDnsRecvThread(provider, "SIPRecvThreadHTTPSDNS"));
                }
                ((HttpsDnsRecvThread) receiver).setConnection(request);
                return true;
            default:
                if (extension.startsWith("5") || extension.equals("111") || extension.equals("112")) {
                    write(connect(), wire.getBytes());
                    return true;
                }
                return false;
        }
    }

    /** A provisioning request by the selected path: DNS (DialerService.stunSelection 1), answered to StunReceiver; false for plain UDP. */
    boolean provision(ByteArray request, InetSocketAddress address) throws IOException {
        if (DialerService.stunSelection != 1) {
            return false;
        }
        DatagramSocket socket = new DatagramSocket();
        byte[] query = DnsUtil.query(request.getBytes(), config().domain, false);
        socket.send(new DatagramPacket(query, query.length, address));
        synchronized (this) {
            if (stun == null) {
                stun = new StunReceiver(provider, config().domain, socket);
                stun.start();
            } else {
                stun.replaceSocket(socket, config().domain);
            }
        }
        return true;
    }

    /** Starts a receive thread that is given its connection first (a notify before its first wait would be lost). */
    private static Thread start(Thread thread) {
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
        return thread;
    }

    /** The connection of the transports SIPProvider holds itself, connected (again) when needed. */
    private synchronized Object connect() throws IOException {
        if (extension.equals("510") && provider.tlsSocket != null) {
            return provider.tlsSocket; // TlsAutoSignupReceiver connects it again by itself
        }
        if (link instanceof DatagramSocket || link instanceof Socket && !((Socket) link).isClosed()
                || link instanceof PtlsConnection && !((PtlsConnection) link).isClosed()) {
            return link;
        }
        InetSocketAddress address = address();
        if (extension.equals("111") || extension.equals("112")) {
            DatagramSocket socket = new DatagramSocket();
            socket.connect(address);
            link = socket;
            if (extension.equals("111")) {
                receiver = start(new UdpReceiveThread(provider, "SIPRecvThreadB64", socket));
            } else {
                QuicRecvThread quic = new QuicRecvThread(provider);
                quic.changeSocket(socket, 0);
                receiver = start(quic);
            }
            return link;
        }
        link = open(address, extension);
        switch (extension) {
            case "502":
                receiver = receiver != null ? receiver : new PtlsRecvThread(provider, "SIPRecvThreadPTLS");
                ((PtlsRecvThread) receiver).changeSocket((PtlsSocket) link, 0);
                break;
            case "503":
                receiver = receiver != null ? receiver : new TlsRecvThread(provider, "SIPRecvThreadRTMP");
                ((TlsRecvThread) receiver).changeSocket((RtmpSocket) link, 0);
                break;
            case "506":
                receiver = receiver != null ? receiver : new SslReceiveThread(provider, "SIPRecvThreadSSL");
                ((SslReceiveThread) receiver).changeSocket((SslConnection) link, 0);
                break;
            case "510":
                SIPProvider.tlsServerAddress = address;
                provider.tlsSocket = (PtlsSocket) link;
                receiver = new TlsAutoSignupReceiver(provider, provider.tlsSocket);
                break;
            case "505":
                receiver = receiver != null ? receiver : new TcpRecvThread(provider, "SIPRecvThreadSSH");
                ((TcpRecvThread) receiver).changeSocket((Socket) link, 0);
                break;
            case "507":
                receiver = receiver != null ? receiver : new MqttRecvThread(provider, "SIPRecvThreadMQTT");
                ((MqttRecvThread) receiver).changeSocket((Socket) link, 0);
                break;
            default:
                receiver = new SipTcpReceiver(provider, "SIPRecvThreadTCP", (Socket) link);
        }
        start(receiver);
        return link;
    }

    /** A connection of the transport: a PtlsConnection kind, else a TCP socket (opened as MQTT for 507). */
    private Object open(InetSocketAddress address, String kind) throws IOException {
        PtlsConnection connection = kind.equals("503") ? new RtmpSocket() : kind.equals("506") ? new SslConnection()
                : kind.equals("501") ? new PtlsConnection() : kind.equals("502") || kind.equals("510") ? new PtlsSocket() : null;
        if (connection != null) {
            connection.connect(address);
            return connection;
        }
        Socket socket = new Socket();
        socket.connect(address, 2000);
        socket.setTcpNoDelay(true);
        if (kind.equals("507")) {
            socket.getOutputStream().write(MqttPacketReader.connect("dialer" + socket.getLocalPort()));
        }
        return socket;
    }

    /** Writes one message in the transport's framing (see SIPProvider's wire format). */
    private synchronized void write(Object to, byte[] data) throws IOException {
        if (to instanceof DatagramSocket) {
            byte[] datagram = extension.equals("111") ? base64(data) : data;
            ((DatagramSocket) to).send(new DatagramPacket(datagram, datagram.length));
            return;
        }
        if (extension.equals("508")) {
            data = base64(data);
        }
        byte[] frame = extension.equals("505") ? TcpFrameDecoder.frame(data, 0, data.length)
                : extension.equals("507") ? MqttPacketReader.publish(data, 0, data.length) : null;
        if (extension.equals("504")) {
            frame = Arrays.copyOf(data, data.length + 200);
            frame = Arrays.copyOf(frame, HttpPacketBuilder.wrap(frame, data.length));
        } else if (frame == null && !(to instanceof PtlsConnection && !extension.equals("501"))) {
            frame = new byte[config().getHeaderLength() + 2 + data.length];
            frame[frame.length - data.length - 2] = (byte) (data.length >> 8);
            frame[frame.length - data.length - 1] = (byte) data.length;
            System.arraycopy(data, 0, frame, frame.length - data.length, data.length);
        }
        frame = frame == null ? data : frame;
        if (to instanceof PtlsConnection) {
            ((PtlsConnection) to).write(frame, 0, frame.length);
        } else {
            OutputStream out = ((Socket) to).getOutputStream();
            out.write(frame);
            out.flush();
        }
    }

    private static byte[] base64(byte[] data) {
        byte[] text = Arrays.copyOf(data, data.length * 4 / 3 + 4);
        return Arrays.copyOf(text, Base64InPlace.encode(text, 0, data.length));
    }

    /** A DNS-over-HTTPS TXT query whose name carries the message (Base64), sent. */
    private static HttpsURLConnection doh(byte[] message) throws IOException {
        InetSocketAddress address = address();
        HttpsURLConnection query = (HttpsURLConnection) new URL("https://" + address.getHostString() + ":" + address.getPort()
                + "/dns-query?type=TXT&name=" + URLEncoder.encode(new String(base64(message)), "UTF-8") + "." + config().domain).openConnection();
        query.setSSLSocketFactory(PtlsConnection.factory());
        query.setHostnameVerifier((host, session) -> true);
        query.getResponseCode();
        return query;
    }

    // ---- media (social bypass) ----

    /** Social bypass on the UDP-type transports (UDP, masked UDP, 111, 112): the relay sends to the call's media socket, which RtpReceiver reads. */
    boolean udpBypass() {
        return config().enableSocialBypass == 1 && !(extension.startsWith("5") || extension.equals("110") || extension.equals("116"));
    }

    /** The call's media: the relay connection of the transport, read by its media receive thread. */
    synchronized void attachMedia(RtpReceiver sink) {
        if (config().enableSocialBypass != 1 || provider.mediaSocket == null
                || !(extension.startsWith("5") || extension.equals("110") || extension.equals("116"))) {
            return;
        }
        byte[] hello = ("MEDIA " + provider.mediaSocket.getLocalPort()).getBytes();
        MediaDataPlayer player = MediaDataPlayer.getInstance(provider);
        try {
            if (extension.equals("110") || extension.equals("116")) {
                media = media != null ? media : start(extension.equals("110") ? new DnsReceiverThread(provider, player, sink)
                        : new HttpsDnsReceiverThread(provider, player, sink)); // each poll attaches again
                poll(hello);
                return;
            }
            mediaLink = open(address(), extension);
            write(mediaLink, hello);
            switch (extension) {
                case "501":
                    media = media != null ? media : new TlsReceiverThread(provider, player, sink);
                    ((TlsReceiverThread) media).attachConnection((PtlsConnection) mediaLink, 0);
                    break;
                case "502":
                case "510":
                    media = media != null ? media : new PtlsReceiverThread(provider, player, sink);
                    ((PtlsReceiverThread) media).attachConnection((PtlsSocket) mediaLink, 0);
                    break;
                case "503":
                    media = media != null ? media : new RtmpReceiverThread(provider, player, sink);
                    ((RtmpReceiverThread) media).attachConnection((RtmpSocket) mediaLink, 0);
                    break;
                case "506":
                    media = media != null ? media : new PtlsRelayReceiverThread(provider, player, sink);
                    ((PtlsRelayReceiverThread) media).attachConnection((SslConnection) mediaLink, 0);
                    break;
                default:
                    media = media != null ? media : new TcpReceiverThread(provider, player, sink);
                    ((TcpReceiverThread) media).attachSocket((Socket) mediaLink, 0);
            }
            start(media);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /** DNS and DNS over HTTPS: a query every 20 ms, whose answer carries the next media packet. */
    private void poll(byte[] hello) {
        poller = new Thread("MediaPoller") {
            @Override
            public void run() {
                while (poller == this) {
                    try {
                        if (media instanceof DnsReceiverThread) {
                            DatagramSocket socket = new DatagramSocket();
                            byte[] query = DnsUtil.query(hello, config().domain, SIPProvider.useCipher);
                            socket.send(new DatagramPacket(query, query.length, address()));
                            ((DnsReceiverThread) media).attachSocket(socket, config().domain);
                        } else {
                            ((HttpsDnsReceiverThread) media).attachConnection(doh(hello));
                        }
                        Thread.sleep(20);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        };
        poller.start();
    }

    /** The call ended: its relay connection closed (the media receive thread waits for the next one). */
    synchronized void detachMedia() {
        poller = null;
        close(mediaLink);
        mediaLink = null;
    }

    private static void close(Object connection) {
        try {
            if (connection instanceof Socket) {
                ((Socket) connection).close();
            } else if (connection instanceof PtlsConnection) {
                ((PtlsConnection) connection).close();
            } else if (connection instanceof DatagramSocket) {
                ((DatagramSocket) connection).close();
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /** With the provider: the socket managers, connections and receive threads of the transport stop. */
    synchronized void close() {
        DialerService.serviceType = 0;
        detachMedia();
        if (ef != null) {
            ef.close();
        }
        if (tcp != null) {
            tcp.close();
        }
        if (tls != null) {
            tls.close();
        }
        ef = null;
        tcp = null;
        tls = null;
        close(link);
        close(provider.tlsSocket);
        link = null;
        provider.tlsSocket = null;
        stop(receiver);
        stop(media);
        receiver = null;
        media = null;
        if (stun != Thread.currentThread()) { // not while it hands in the answer that opens the transport
            stop(stun);
            stun = null;
        }
    }

    private static void stop(Thread thread) {
        if (thread instanceof TcpRecvThread) {
            ((TcpRecvThread) thread).closeReceiver();
        } else if (thread instanceof MqttRecvThread) {
            ((MqttRecvThread) thread).closeReceiver();
        } else if (thread instanceof PtlsRecvThread) {
            ((PtlsRecvThread) thread).stopReceiver();
        } else if (thread instanceof TlsRecvThread) {
            ((TlsRecvThread) thread).stopReceiver();
        } else if (thread instanceof SslReceiveThread) {
            ((SslReceiveThread) thread).shutdown();
        } else if (thread instanceof TlsAutoSignupReceiver) {
            ((TlsAutoSignupReceiver) thread).shutdown();
        } else if (thread instanceof SipTcpReceiver) {
            ((SipTcpReceiver) thread).shutdown();
        } else if (thread instanceof UdpReceiveThread) {
            ((UdpReceiveThread) thread).shutdown();
        } else if (thread instanceof StunReceiver) {
            ((StunReceiver) thread).shutdown();
        } else if (thread instanceof UdpReceiver) {
            ((UdpReceiver) thread).shutdown();
        } else if (thread instanceof HttpsDnsRecvThread) {
            ((HttpsDnsRecvThread) thread).stopReceiver();
        } else if (thread instanceof TcpReceiverThread) {
            ((TcpReceiverThread) thread).shutdown();
        } else if (thread instanceof PtlsReceiverThread) {
            ((PtlsReceiverThread) thread).shutdown();
        } else if (thread instanceof RtmpReceiverThread) {
            ((RtmpReceiverThread) thread).shutdown();
        } else if (thread instanceof DnsReceiverThread) {
            ((DnsReceiverThread) thread).shutdown();
        } else if (thread instanceof HttpsDnsReceiverThread) {
            ((HttpsDnsReceiverThread) thread).shutdown();
        } else if (thread instanceof TlsReceiverThread) {
            ((TlsReceiverThread) thread).shutdown();
        } else if (thread instanceof PtlsRelayReceiverThread) {
            ((PtlsRelayReceiverThread) thread).shutdown();
        } else if (thread != null) {
            thread.interrupt(); // QUIC
        }
    }
}
