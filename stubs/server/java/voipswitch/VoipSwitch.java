package voipswitch;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import payments.PaymentServer;
import payments.WebServer;

/**
 * Stands in for the operator's VoIP switch and its provisioning server, on loopback, speaking the
 * app's wire format (written down at the top of the app's signalling.SIPProvider):
 * <ul>
 * <li>provisioning (UDP, the port the app's setting "provisioning_address" names): answers
 * "STUN/1.0 GET &lt;op_code&gt;" for the operators of stubs/server/switch.txt with its settings and
 * this switch's address, 404 for other codes; the same inside DNS (Transports), where the setting
 * stunSelection=1 points the plain request;</li>
 * <li>registrar (UDP, the switch port): challenges REGISTER with a digest nonce, accepts the
 * accounts of switch.txt, keeps who is registered where, and tells the balance of the account
 * (payments.PaymentServer's tables); answers SUBSCRIBE, PUBLISH and OPTIONS (keep-alive: 401 for
 * a user it does not know);</li>
 * <li>router: any other request (INVITE, ACK, BYE, CANCEL, INFO, MESSAGE...) goes to the
 * registered user of its To; an answer goes back to the registered user of its From (else to the
 * sender of the Call-ID's first request);</li>
 * <li>calls: SipPhone, a scripted phone registered as one of the accounts, answers, calls, ends
 * calls and is the media peer (RTP); main starts one for account 1002;</li>
 * <li>top-up and mobile money: PaymentServer on the switch's port number over TCP;</li>
 * <li>images and card recharge: WebServer (HTTP, a free loopback port), provisioned as
 * imageDownloadURL and rechargeURL;</li>
 * <li>signup: SIGNUP gives the From number a PIN, texted to it through the host's SMS delivery
 * (smsDelivery) or sent to the app as pin_received; the right PIN makes the account (a new SIP
 * password) that the app then registers with, a wrong one is refused; SIGNUP with an empty From
 * (SMS signup) is for the number whose "IMEI:&lt;id&gt;" text to a signup number came in
 * (smsReceived) with the request's X-IMEI id, refused before that text.</li>
 * </ul>
 * Start: java -cp target/test-classes voipswitch.VoipSwitch [provisioning port [switch port]].
 */
public final class VoipSwitch {
    static final String REALM = "loopback";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** op_code to operator name. */
    public final Map<String, String> operators = new ConcurrentHashMap<>();
    /** Provisioned to every operator, by the app's StunInfo field names. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** username to SIP password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** username to the address its datagrams come from. */
    public final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    /** The signalling addresses of the switch's own phones (SipPhone): plain UDP in every connection mode. */
    final Set<InetSocketAddress> phones = ConcurrentHashMap.newKeySet();
    /** Call-ID to the address of the client that sent its first request. */
    final Map<String, InetSocketAddress> dialogs = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    public final PaymentServer payments;
    /** Signup: number to the PIN it was given. */
    public final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The host's SMS delivery (number, text); while null the PIN goes to the app as pin_received. */
    public volatile BiConsumer<String, String> smsDelivery;
    /** SMS signup: device id (the app's X-IMEI) to the number that texted it. */
    private final Map<String, String> smsSenders = new ConcurrentHashMap<>();
    public final WebServer web;
    private int webPort;
    private final Transports transports = new Transports(this);
    private DatagramSocket provisioning;
    private DatagramSocket signalling;
    private final java.util.List<Thread> receivers = new java.util.ArrayList<>();

    public VoipSwitch() throws IOException {
        this(Paths.get("stubs/server/switch.txt"));
    }

    public VoipSwitch(Path table) throws IOException {
        for (String line : Files.readAllLines(table)) {
            String[] f = line.trim().split("\\s+", 3);
            switch (f[0]) {
                case "operator": operators.put(f[1], f[2]); break;
                case "set": settings.put(f[1], f[2]); break;
                case "account": accounts.put(f[1], f[2]); break;
                default: // comments and blank lines
            }
        }
        payments = new PaymentServer();
        web = new WebServer(accounts, payments);
    }

    /** Binds the two UDP ports (0 picks a free one) and the TCP payment port. */
    public synchronized void start(int provisioningPort, int switchPort) throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        provisioning = new DatagramSocket(new InetSocketAddress(loopback, provisioningPort));
        signalling = new DatagramSocket(new InetSocketAddress(loopback, switchPort));
        // a free UDP port may be taken over TCP (payments at it, the TCP transport at it + 1): then
        // another; a given port (a restarted switch's) is tried again when a lingering socket frees it
        for (int tries = 1; ; tries++) {
            try {
                payments.start(signalling.getLocalPort());
                transports.start(loopback, signalling.getLocalPort());
                break;
            } catch (BindException taken) {
                payments.stop();
                transports.stop();
                if (tries == 20) {
                    throw taken;
                }
                if (switchPort == 0) {
                    signalling.close();
                    signalling = new DatagramSocket(new InetSocketAddress(loopback, 0));
                } else {
                    Thread.sleep(100);
                }
            }
        }
        webPort = web.start(0);
        receive(provisioning, true);
        receive(signalling, false);
    }

    /** True when the user registered through one of the other transports than UDP. */
    public boolean viaTransport(String user) {
        return transports.has(registered.get(user));
    }

    public int provisioningPort() {
        return provisioning.getLocalPort();
    }

    public int switchPort() {
        return signalling.getLocalPort();
    }

    /** Closes the ports; they are free again when it returns. */
    public synchronized void stop() throws IOException, InterruptedException {
        provisioning.close();
        signalling.close();
        payments.stop();
        web.stop();
        transports.stop();
        for (Thread receiver : receivers) {
            receiver.join();
        }
    }

    private void receive(DatagramSocket socket, boolean provisions) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4000];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                    InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    if (provisions && !transports.provisions(data, from, socket)) {
                        provision(new String(data, StandardCharsets.UTF_8), from);
                    } else if (!provisions) {
                        String message = Scrambler.decode(data, key());
                        if (message != null && !transports.masked(message, from, socket)) {
                            onMessage(message, from);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // closed, or a datagram that is no message
                }
            }
        }, provisions ? "switch-provisioning" : "switch-signalling");
        thread.setDaemon(true);
        thread.start();
        receivers.add(thread);
    }

    String key() {
        return settings.getOrDefault("key", "");
    }

    // ---- provisioning ----

    void provision(String request, InetSocketAddress from) throws IOException {
        byte[] data = provisioning(request, false).getBytes(StandardCharsets.UTF_8);
        provisioning.send(new DatagramPacket(data, data.length, from));
    }

    /** The answer to a provisioning request; not by DNS, an operator provisioned by DNS (stunSelection 1) is only told that. */
    String provisioning(String request, boolean dns) {
        String[] line = request.split("\r\n", 2)[0].split(" ");
        String operator = line.length > 2 ? operators.get(line[2]) : null;
        StringBuilder answer = new StringBuilder();
        if (operator == null) {
            answer.append("STUN/1.0 404 Unknown operator\r\n");
        } else if (!dns && settings.getOrDefault("stunSelection", "0").equals("1")) {
            answer.append("STUN/1.0 200 OK\r\nstunSelection=1\r\ndomain=").append(settings.getOrDefault("domain", "")).append("\r\n");
        } else {
            answer.append("STUN/1.0 200 OK\r\noperatorName=").append(operator)
                    .append("\r\nSWITCH_IP=").append(signalling.getLocalAddress().getHostAddress())
                    .append("\r\nSWITCH_PORT=").append(switchPort()).append("\r\nsignalingAddress=")
                    .append(transports.address(settings.getOrDefault("signalingExtension", ""), settings.getOrDefault("connectionMode", ""))).append("\r\n");
            String web = "http://" + signalling.getLocalAddress().getHostAddress() + ":" + webPort;
            answer.append("imageDownloadURL=").append(web).append("/images/\r\nrechargeURL=").append(web).append("/recharge\r\n");
            settings.forEach((name, value) -> answer.append(name).append('=').append(value).append("\r\n"));
        }
        return answer.toString();
    }

    // ---- signalling ----

    void onMessage(String message, InetSocketAddress from) throws IOException {
        message = transports.relaySdp(message, from);
        String first = message.substring(0, message.indexOf("\r\n"));
        if (first.startsWith("SIP/2.0 ")) {
            InetSocketAddress caller = registered.getOrDefault(user(message, "From"), dialogs.get(header(message, "Call-ID")));
            if (caller != null) {
                send(message, caller);
            }
            return;
        }
        String method = first.split(" ")[0];
        switch (method) {
            case "REGISTER":
                register(message, from);
                break;
            case "SUBSCRIBE":
            case "PUBLISH":
                answer(message, from, "200 OK", "");
                break;
            case "OPTIONS":
                answer(message, from, registered.containsKey(user(message, "From")) ? "200 OK" : "401 Unauthorized", "");
                break;
            case "SIGNUP":
                signup(message, from);
                break;
            default:
                route(method, message, from);
        }
    }

    private void register(String message, InetSocketAddress from) throws IOException {
        String user = user(message, "From");
        String password = accounts.get(user);
        String authorization = header(message, "Authorization");
        if (password == null) {
            answer(message, from, "403 Forbidden", "");
        } else if (!nonces.contains(param(authorization, "nonce"))) {
            String nonce = Long.toHexString(RANDOM.nextLong());
            nonces.add(nonce);
            answer(message, from, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n");
        } else if (!param(authorization, "response").equals(md5(md5(user + ":" + REALM + ":" + password) + ":"
                + param(authorization, "nonce") + ":" + md5("REGISTER:" + param(authorization, "uri"))))) {
            answer(message, from, "403 Forbidden", "");
        } else {
            String expires = header(message, "Expires");
            if (expires.equals("0")) {
                registered.remove(user);
            } else {
                registered.put(user, from);
            }
            answer(message, from, "200 OK", "Expires: " + expires + "\r\nX-Balance: " + payments.balance(user) + "\r\n");
        }
    }

    /** The host's SMS delivery to the switch: a text from a number to one of the provisioned signupNumbers. */
    public void smsReceived(String from, String to, String text) {
        if (text.startsWith("IMEI:") && java.util.Arrays.asList(settings.getOrDefault("signupNumbers", "").split(",")).contains(to)) {
            smsSenders.put(text.substring(5), from);
        }
    }

    private void signup(String message, InetSocketAddress from) throws IOException {
        String user = user(message, "From");
        if (user.isEmpty()) {
            user = smsSenders.getOrDefault(header(message, "X-IMEI"), "");
        }
        String request = header(message, "X-Request");
        if (user.isEmpty()) {
            answer(message, from, "403 Forbidden", "");
            return;
        }
        String pin = pins.computeIfAbsent(user, number -> String.format("%04d", RANDOM.nextInt(10000)));
        if (!request.equals("pinverification")) {
            answer(message, from, "200 OK", "");
            if (smsDelivery != null && request.equals("signup")) {
                smsDelivery.accept(user, pin);
            } else {
                String host = signalling.getLocalAddress().getHostAddress();
                send("SIGNUP sip:" + user + "@" + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + System.nanoTime()
                        + "\r\nFrom: <sip:signup@" + host + ">;tag=signup\r\nTo: <sip:" + user + "@" + host + ">\r\nCall-ID: "
                        + header(message, "Call-ID") + "\r\nCSeq: 1 SIGNUP\r\nX-Request: pin_received\r\nContent-Length: " + pin.length()
                        + "\r\n\r\n" + pin, from);
            }
        } else if (message.endsWith("\r\n\r\n" + pin)) {
            answer(message, from, "200 OK", "X-Username: " + user + "\r\nX-Password: "
                    + accounts.computeIfAbsent(user, number -> Long.toHexString(RANDOM.nextLong())) + "\r\n");
        } else {
            answer(message, from, "403 Forbidden", "");
        }
    }

    /** Passes a request on to the registered user of its To; its answers come back by Call-ID. */
    private void route(String method, String message, InetSocketAddress from) throws IOException {
        InetSocketAddress callee = registered.get(user(message, "To"));
        if (callee == null) {
            if (!method.equals("ACK")) {
                answer(message, from, "404 Not Found", "");
            }
            return;
        }
        dialogs.putIfAbsent(header(message, "Call-ID"), from);
        send(message, callee);
    }

    private void answer(String request, InetSocketAddress to, String status, String headers) throws IOException {
        StringBuilder answer = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            answer.append(name).append(": ").append(header(request, name)).append("\r\n");
        }
        send(answer.append(headers).append("Content-Length: 0\r\n\r\n").toString(), to);
    }

    private void send(String message, InetSocketAddress to) throws IOException {
        if (transports.send(message, to)) {
            return;
        }
        byte[] data = Scrambler.encode(message.getBytes(StandardCharsets.UTF_8), key());
        signalling.send(new DatagramPacket(data, data.length, to));
    }

    // ---- message helpers ----

    static String header(String message, String name) {
        int start = message.indexOf("\r\n" + name + ": ");
        if (start < 0) {
            return "";
        }
        start += name.length() + 4;
        return message.substring(start, message.indexOf("\r\n", start)).trim();
    }

    /** The user of a From or To header: sip:&lt;user&gt;@host. */
    static String user(String message, String name) {
        Matcher m = Pattern.compile("sip:([^@>;]*)@").matcher(header(message, name));
        return m.find() ? m.group(1) : "";
    }

    static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        VoipSwitch voipSwitch = new VoipSwitch();
        voipSwitch.start(args.length > 0 ? Integer.parseInt(args[0]) : 9090, args.length > 1 ? Integer.parseInt(args[1]) : 5060);
        new SipPhone(voipSwitch, "1002").register();
        System.out.println("VoIP switch: provisioning on UDP " + voipSwitch.provisioningPort() + ", switch on UDP/TCP " + voipSwitch.switchPort()
                + "; phone 1002 answers calls");
        Thread.currentThread().join();
    }
}
