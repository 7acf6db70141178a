package voipswitch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The switch replacement's call side: a scripted SIP phone, registered with the VoipSwitch as one
 * of its accounts, speaking the app's wire format (the top of the app's signalling.SIPProvider).
 * It rings on an INVITE (180) and answers it (200 with its SDP) at once or when told, calls
 * others, ends calls (BYE, CANCEL), answers BYE, CANCEL, INFO and MESSAGE, and is the call's media peer:
 * it sends G.711 RTP to the other side's SDP address and counts the RTP that reaches it. Requests
 * that reach it (INFO with its DTMF digit...) are kept in order.
 */
public final class SipPhone {
    public final String user;
    /** Requests that reached this phone, whole text, in order. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** Status lines of the answers to its own requests ("200 OK INVITE"...), in order. */
    public final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /** Call-IDs whose 200 OK was acknowledged. */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    /** RTP packets the media peer received. */
    public final AtomicInteger mediaPackets = new AtomicInteger();
    /** Answer an INVITE at once (else answer() does). */
    public volatile boolean autoAnswer = true;
    private final VoipSwitch voipSwitch;
    private final String password;
    private final DatagramSocket signalling;
    private final DatagramSocket media;
    private final String tag = Long.toHexString(System.nanoTime());
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private volatile InetSocketAddress peerMedia;
    private volatile String callId;
    private volatile String peer;
    private volatile String invite;
    private int cseq;
    private int sequence;

    public SipPhone(VoipSwitch voipSwitch, String user) throws IOException {
        this.voipSwitch = voipSwitch;
        this.user = user;
        this.password = voipSwitch.accounts.get(user);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        signalling = new DatagramSocket(new InetSocketAddress(loopback, 0));
        media = new DatagramSocket(new InetSocketAddress(loopback, 0));
        voipSwitch.phones.add((InetSocketAddress) signalling.getLocalSocketAddress());
        receive(signalling, true);
        receive(media, false);
    }

    /** Registers with the account's password (digest), waiting for the switch's 200. */
    public void register() throws IOException, InterruptedException {
        request("REGISTER", user, "reg-" + tag, "Expires: 3600\r\n", "");
        String challenge = answers.poll(5, TimeUnit.SECONDS);
        String nonce = challenge == null ? "" : challenge.replaceFirst("(?s).*nonce=\"([^\"]*)\".*", "$1");
        String uri = "sip:" + host;
        String response = VoipSwitch.md5(VoipSwitch.md5(user + ":" + VoipSwitch.REALM + ":" + password) + ":" + nonce + ":"
                + VoipSwitch.md5("REGISTER:" + uri));
        request("REGISTER", user, "reg-" + tag, "Expires: 3600\r\nAuthorization: Digest username=\"" + user + "\", realm=\""
                + VoipSwitch.REALM + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n", "");
        if (answers.poll(5, TimeUnit.SECONDS) == null || !voipSwitch.registered.containsKey(user)) {
            throw new IOException(user + " did not register");
        }
    }

    /** Calls a user; its 200 is acknowledged and its SDP becomes the media peer. */
    public void call(String to) throws IOException {
        peer = to;
        callId = "call-" + System.nanoTime() + "@" + user;
        request("INVITE", to, callId, "Content-Type: application/sdp\r\n", sdp());
    }

    /** Answers the INVITE that rang last. */
    public void answer() throws IOException {
        String call = invite;
        respond(call, "200 OK", "Content-Type: application/sdp\r\n", sdp());
        new Thread(() -> { // resent every 500 ms until its ACK, as a phone does: a 200 lost on the way comes again
            try {
                for (int i = 0; i < 20 && !acked.contains(VoipSwitch.header(call, "Call-ID")); i++) {
                    Thread.sleep(500);
                    if (!acked.contains(VoipSwitch.header(call, "Call-ID"))) {
                        respond(call, "200 OK", "Content-Type: application/sdp\r\n", sdp());
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    /** Rings again for the INVITE that rang last: a 180 that comes after its 200, as transports that reorder answers deliver it. */
    public void ring() throws IOException {
        respond(invite, "180 Ringing", "", "");
    }

    public void hangUp() throws IOException {
        request("BYE", peer, callId, "", "");
    }

    /** Cancels its call that still rings. */
    public void cancel() throws IOException {
        request("CANCEL", peer, callId, "", "");
    }

    /** Sends count RTP packets of payload (PCMU), 20 ms apart, to the other side's media address. */
    public void sendMedia(byte[] payload, int count) throws IOException, InterruptedException {
        for (int i = 0; i < count; i++) {
            byte[] packet = new byte[12 + payload.length];
            packet[0] = (byte) 0x80;
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence++;
            System.arraycopy(payload, 0, packet, 12, payload.length);
            media.send(new DatagramPacket(packet, packet.length, peerMedia));
            Thread.sleep(20);
        }
    }

    public void close() {
        signalling.close();
        media.close();
    }

    private void receive(DatagramSocket socket, boolean signals) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4000];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    if (!signals) {
                        mediaPackets.incrementAndGet();
                        continue;
                    }
                    String message = Scrambler.decode(java.util.Arrays.copyOf(packet.getData(), packet.getLength()), voipSwitch.settings.getOrDefault("key", ""));
                    if (message != null) {
                        onMessage(message);
                    }
                } catch (IOException | RuntimeException e) {
                    // closed, or no message
                }
            }
        }, "phone-" + user + (signals ? "-signalling" : "-media"));
        thread.setDaemon(true);
        thread.start();
    }

    private void onMessage(String message) throws IOException {
        String first = message.substring(0, message.indexOf("\r\n"));
        if (first.startsWith("SIP/2.0 ")) {
            String method = VoipSwitch.header(message, "CSeq").split(" ")[1];
            if (method.equals("INVITE") && first.startsWith("SIP/2.0 200")) {
                readSdp(message);
                request("ACK", peer, callId, "", "");
            }
            answers.add(first.substring(8) + " " + method + (first.startsWith("SIP/2.0 401") ? " " + VoipSwitch.header(message, "WWW-Authenticate") : ""));
            return;
        }
        String method = first.split(" ")[0];
        requests.add(message);
        switch (method) {
            case "INVITE":
                invite = message;
                callId = VoipSwitch.header(message, "Call-ID");
                peer = VoipSwitch.user(message, "From");
                readSdp(message);
                respond(message, "180 Ringing", "", "");
                if (autoAnswer) {
                    answer();
                }
                break;
            case "CANCEL":
                respond(message, "200 OK", "", "");
                respond(invite, "487 Request Terminated", "", "");
                break;
            case "BYE":
            case "INFO":
            case "MESSAGE":
                respond(message, "200 OK", "", "");
                break;
            default: // ACK
                acked.add(VoipSwitch.header(message, "Call-ID"));
        }
    }

    private void readSdp(String message) {
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(message);
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(message);
        if (address.find() && port.find()) {
            peerMedia = new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1)));
        }
    }

    private String sdp() {
        String ip = media.getLocalAddress().getHostAddress();
        return "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio " + media.getLocalPort() + " RTP/AVP 0\r\n";
    }

    private void request(String method, String to, String id, String headers, String body) throws IOException {
        int number = method.equals("ACK") || method.equals("CANCEL") ? cseq : ++cseq;
        send(method + " sip:" + to + "@" + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + System.nanoTime()
                + "\r\nFrom: <sip:" + user + "@" + host + ">;tag=" + tag + "\r\nTo: <sip:" + to + "@" + host + ">\r\nCall-ID: " + id
                + "\r\nCSeq: " + number + " " + method + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private void respond(String request, String status, String headers, String body) throws IOException {
        StringBuilder answer = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            answer.append(name).append(": ").append(VoipSwitch.header(request, name)).append("\r\n");
        }
        send(answer.append(headers).append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString());
    }

    private void send(String message) throws IOException {
        byte[] data = Scrambler.encode(message.getBytes(StandardCharsets.UTF_8), voipSwitch.settings.getOrDefault("key", ""));
        signalling.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), voipSwitch.switchPort())));
    }
}
