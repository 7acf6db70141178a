package voipswitch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the switch's other transports than UDP (the app's signalling.Transports; the
 * framings are listed in the wire format at the top of the app's SIPProvider), on loopback: a
 * listener for each signalling extension, whose address provisioning gives as signalingAddress
 * (TCP "500" at the switch port + 1, where the app looks for it). TLS ones use a certificate
 * that JDK's keytool makes once. With useXorEncoding provisioned, "500" listens at the switch
 * port + 22 (XOR TCP), in the same framing (the app XORs only the EF event connections' PING2U).
 * A message that comes in goes to VoipSwitch.onMessage with the connection's address; what the
 * switch sends to that address goes back in the transport's framing. The "EF" TCP (508), DNS
 * (110), DNS-over-HTTPS (116) and masked UDP (connectionMode 106, datagrams to the switch port)
 * transports cannot send unasked: each of their queries or datagrams, and each of 508's event
 * connections ("PING2U=" user), takes the next message queued for its user (DNS answers: CNAME,
 * or TXT with useCipher); a 508 request's connection takes only its request's first answer (while
 * the app keeps it open), as the app reads them. DNS provisioning:
 * provisions(). Media (social
 * bypass): the app's SDP port goes to the other party as a relay socket of this class, and what
 * comes there reaches the connection (or the polls) that opened with "MEDIA &lt;that SDP port&gt;";
 * for the UDP-type transports (111, 112, masked UDP) it goes to that SDP address.
 * Header lengths are taken as 0 (the provisioning here sets none).
 */
final class Transports {
    private static final String[] STREAMS = {"500", "501", "502", "503", "504", "505", "506", "507", "508", "509", "510", "116"};
    private static final String[] DATAGRAMS = {"110", "111", "112"};
    private static final byte[] CONNECT = new byte[0];
    private static SSLContext tls;
    private final VoipSwitch voipSwitch;
    private final Map<String, Object> listeners = new ConcurrentHashMap<>();
    /** Where the switch sends: connection address (or a user's queue) to the transport's writer. */
    private final Map<InetSocketAddress, Link> links = new ConcurrentHashMap<>();
    private final Map<String, Queue<byte[]>> mailboxes = new ConcurrentHashMap<>();
    /** EF event connections waiting for the next message of their user. */
    private final Map<String, Queue<Link>> takers = new ConcurrentHashMap<>();
    /** EF request connections waiting for their request's answer, by its Call-ID and CSeq. */
    private final Map<String, Link> requests = new ConcurrentHashMap<>();
    /** The app's SDP port to the relay socket the other party sends its RTP to. */
    private final Map<Integer, Relay> relays = new ConcurrentHashMap<>();
    /** The addresses of the UDP-type transports' users (111, 112, masked UDP): their relays send straight to the app's media socket. */
    private final Set<InetSocketAddress> datagramLinks = ConcurrentHashMap.newKeySet();
    private final List<java.io.Closeable> open = new CopyOnWriteArrayList<>();

    interface Link {
        void send(byte[] data) throws IOException;
    }

    private static final class Relay {
        DatagramSocket socket;
        volatile Link media;
        final Queue<byte[]> polled = new ConcurrentLinkedQueue<>();
    }

    Transports(VoipSwitch voipSwitch) {
        this.voipSwitch = voipSwitch;
    }

    void start(InetAddress loopback, int switchPort) throws IOException {
        for (String kind : STREAMS) {
            ServerSocket server = kind.equals("501") || kind.equals("506") || kind.equals("116")
                    ? context().getServerSocketFactory().createServerSocket() : new ServerSocket();
            server.bind(new InetSocketAddress(loopback, !kind.equals("500") ? 0 : switchPort + (xor() ? 22 : 1)));
            listeners.put(kind, server);
            daemon(() -> {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    daemon(() -> serve(kind, socket));
                }
            });
        }
        for (String kind : DATAGRAMS) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
            listeners.put(kind, socket);
            daemon(() -> {
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(new byte[8000], 8000);
                    socket.receive(packet);
                    datagram(kind, socket, Arrays.copyOf(packet.getData(), packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
                }
            });
        }
    }

    /** The app's TCP v2 manager (TcpSocketManager2) connects to the switch port + 22 instead of + 1 when useXorEncoding is provisioned. */
    private boolean xor() {
        return "true".equals(voipSwitch.settings.get("useXorEncoding"));
    }

    /** DNS and masked UDP answers in TXT strings (the app's SIPProvider.useCipher), else in a CNAME. */
    private boolean cipher() {
        return "true".equals(voipSwitch.settings.get("useCipher"));
    }

    /** The listener of the provisioned transport, as "host:port" (empty for plain UDP). */
    String address(String extension, String connectionMode) {
        Object listener = listeners.get(connectionMode.equals("103") ? "508" : extension);
        int port = listener instanceof ServerSocket ? ((ServerSocket) listener).getLocalPort()
                : listener instanceof DatagramSocket ? ((DatagramSocket) listener).getLocalPort() : -1;
        return port < 0 ? "" : "127.0.0.1:" + port;
    }

    void stop() throws IOException {
        for (Object listener : listeners.values()) {
            ((java.io.Closeable) listener).close();
        }
        for (java.io.Closeable connection : open) {
            connection.close();
        }
        for (Relay relay : relays.values()) {
            relay.socket.close();
        }
    }

    boolean has(InetSocketAddress address) {
        return address != null && links.containsKey(address);
    }

    /** Sends what the switch sends to address through its transport; false when that is plain UDP. */
    boolean send(String message, InetSocketAddress to) throws IOException {
        Link link = links.get(to);
        if (link != null) {
            link.send(message.getBytes(StandardCharsets.UTF_8));
        }
        return link != null;
    }

    private interface Task {
        void run() throws Exception;
    }

    private void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // closed, or a connection that ended
            }
        }, "switch-transport");
        thread.setDaemon(true);
        thread.start();
    }

    /** The TLS side: a self-signed certificate, made once with the JDK's keytool. */
    private static synchronized SSLContext context() throws IOException {
        try {
            if (tls == null) {
                File store = File.createTempFile("switch", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "switch",
                        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "loopback", "-keypass", "loopback").redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                keytool.waitFor();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keys.load(in, "loopback".toCharArray());
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, "loopback".toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(factory.getKeyManagers(), null, null);
                tls = context;
            }
            return tls;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- stream transports ----

    private void serve(String kind, Socket socket) throws IOException {
        open.add(socket);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        if (kind.equals("116")) {
            doh(in, out);
            socket.close();
            return;
        }
        InetSocketAddress from = (InetSocketAddress) socket.getRemoteSocketAddress();
        Link link = data -> {
            synchronized (out) {
                out.write(frame(kind, data));
                out.flush();
            }
        };
        Link once = next -> { // 508: one message a connection
            link.send(next);
            socket.close();
        };
        for (byte[] data = read(kind, in); data != null; data = read(kind, in)) {
            String text = new String(data, StandardCharsets.UTF_8);
            if (data == CONNECT) {
                out.write(new byte[] {0x20, 2, 0, 0}); // CONNACK
            } else if (text.startsWith("MEDIA ")) {
                // the media body as the app's TcpReceiverThread reads it: 504 after 4 + 2 bytes of padding header, 507 after its length
                relay(Integer.parseInt(text.substring(6).trim())).media = kind.equals("504") ? rtp -> link.send(join(new byte[6], rtp))
                        : kind.equals("507") ? rtp -> link.send(join(new byte[] {(byte) (rtp.length >> 8), (byte) rtp.length}, rtp)) : link;
            } else if (kind.equals("508") && text.startsWith("PING2U=")) {
                take(text.substring(7, text.indexOf("\r\n")), once); // an event connection waits for its user's next message
            } else if (kind.equals("508")) {
                String message = Scrambler.decode(data, voipSwitch.key());
                if (!message.startsWith("SIP/2.0 ")) {
                    requests.put(transaction(message), once);
                }
                voipSwitch.onMessage(message, mailbox(owner(message), false));
            } else if (!text.isEmpty()) {
                links.put(from, link);
                voipSwitch.onMessage(Scrambler.decode(data, voipSwitch.key()), from);
            }
        }
        links.remove(from);
        requests.values().remove(once); // closed by the app: its answer goes to an event connection
        socket.close();
    }

    /** One message in the transport's framing; null at the end of the stream. */
    private static byte[] read(String kind, DataInputStream in) throws IOException {
        try {
            switch (kind) {
                case "502":
                case "510":
                    in.readByte();
                    in.readShort();
                    return bytes(in, in.readUnsignedShort());
                case "503":
                    byte[] header = bytes(in, 12);
                    int length = (header[4] & 0xFF) << 16 | (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (int done = 0; done < length; done += 128) {
                        if (done > 0) {
                            in.readByte();
                        }
                        body.write(bytes(in, Math.min(128, length - done)));
                    }
                    return body.toByteArray();
                case "504":
                    return bytes(in, contentLength(in));
                case "505":
                    int packet = in.readInt();
                    int padding = in.readUnsignedByte();
                    byte[] payload = bytes(in, packet - padding - 1);
                    in.skipBytes(padding);
                    return payload;
                case "506":
                    byte[] buffer = new byte[8000];
                    int n = in.read(buffer);
                    return n < 0 ? null : Arrays.copyOf(buffer, n);
                case "507":
                    int type = in.readUnsignedByte();
                    int remaining = 0;
                    for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                        b = in.readUnsignedByte();
                        remaining |= (b & 0x7F) << shift;
                    }
                    byte[] rest = bytes(in, remaining);
                    if (type >> 4 == 1) {
                        return CONNECT;
                    }
                    int topic = (rest[0] & 0xFF) << 8 | (rest[1] & 0xFF);
                    return type >> 4 == 3 ? Arrays.copyOfRange(rest, 2 + topic, rest.length) : new byte[0];
                case "508":
                    return Base64.getDecoder().decode(bytes(in, in.readUnsignedShort()));
                default: // 500, 501, 509: [length][message]
                    return bytes(in, in.readUnsignedShort());
            }
        } catch (EOFException e) {
            return null;
        }
    }

    private static byte[] join(byte[] head, byte[] tail) {
        byte[] joined = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, joined, head.length, tail.length);
        return joined;
    }

    /** The app's user of a message it sent: From of a request, To of an answer. */
    private static String owner(String message) {
        return VoipSwitch.user(message, message.startsWith("SIP/2.0 ") ? "To" : "From");
    }

    private static byte[] bytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** Reads an HTTP message's head; returns its Content-Length. */
    private static int contentLength(DataInputStream in) throws IOException {
        int length = 0;
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return length;
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** data in the transport's framing (the switch's messages and relayed media alike). */
    private static byte[] frame(String kind, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (kind) {
            case "502":
            case "510":
                out.write(new byte[] {0x17, 3, 3, (byte) (data.length >> 8), (byte) data.length}, 0, 5);
                break;
            case "503":
                out.write(new byte[] {3, 0, 0, 0, (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length, 8, 1, 0, 0, 0}, 0, 12);
                for (int done = 0; done < data.length; done += 128) {
                    if (done > 0) {
                        out.write(0xC3);
                    }
                    out.write(data, done, Math.min(128, data.length - done));
                }
                return out.toByteArray();
            case "504":
                out.writeBytes(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
                break;
            case "505":
                int padding = 4 + (8 - (data.length + 9) % 8) % 8;
                int size = data.length + padding + 1;
                out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, (byte) padding}, 0, 5);
                out.writeBytes(data);
                out.write(new byte[padding], 0, padding);
                return out.toByteArray();
            case "506":
                break;
            case "507":
                out.write(0x30);
                for (int remaining = data.length + 5; remaining > 0; remaining >>= 7) {
                    out.write((remaining & 0x7F) | (remaining > 0x7F ? 0x80 : 0));
                }
                out.write(new byte[] {0, 3, 's', 'i', 'p'}, 0, 5);
                break;
            case "508":
                data = Base64.getEncoder().encode(data);
                // fall through
            default:
                out.write(data.length >> 8);
                out.write(data.length);
        }
        out.writeBytes(data);
        return out.toByteArray();
    }

    // ---- the transports whose client asks for each message: EF TCP, DNS, DNS over HTTPS ----

    /** The address a user's queued messages go to (the switch registers it like any other). */
    private InetSocketAddress mailbox(String user, boolean scrambled) {
        InetSocketAddress address = InetSocketAddress.createUnresolved("mailbox-" + user, 1);
        mailboxes.computeIfAbsent(user, u -> new ConcurrentLinkedQueue<>());
        links.put(address, data -> {
            byte[] message = scrambled ? Scrambler.encode(data, voipSwitch.key()) : data;
            String text = new String(data, StandardCharsets.UTF_8);
            Link request = text.startsWith("SIP/2.0 ") ? requests.remove(transaction(text)) : null;
            if (request != null) {
                try {
                    request.send(message);
                    return;
                } catch (IOException closed) {
                }
            }
            // the oldest waiting connection takes it; one that the app has closed meanwhile is passed over
            for (Link taker; (taker = takers.computeIfAbsent(user, u -> new ConcurrentLinkedQueue<>()).poll()) != null; ) {
                try {
                    taker.send(message);
                    return;
                } catch (IOException closed) {
                }
            }
            mailboxes.get(user).add(message);
        });
        return address;
    }

    /** A request and its answers: Call-ID and CSeq. */
    private static String transaction(String message) {
        return VoipSwitch.header(message, "Call-ID") + " " + VoipSwitch.header(message, "CSeq");
    }

    private void take(String user, Link taker) throws IOException {
        byte[] next = mailboxes.computeIfAbsent(user, u -> new ConcurrentLinkedQueue<>()).poll();
        if (next != null) {
            taker.send(next);
        } else {
            takers.computeIfAbsent(user, u -> new ConcurrentLinkedQueue<>()).add(taker);
        }
    }

    /** A DNS or DoH request: its message (or media poll) taken; the answer is the next queued one, or null. */
    private byte[] poll(String text, byte[] data, boolean scrambled) throws IOException {
        if (text.startsWith("MEDIA ")) {
            return relay(Integer.parseInt(text.substring(6).trim())).polled.poll();
        }
        return exchange(Scrambler.decode(data, voipSwitch.key()), scrambled);
    }

    /** A message of a user whom the switch cannot send to unasked, taken; the answer is the user's next queued one, or null. */
    private byte[] exchange(String message, boolean scrambled) throws IOException {
        String user = owner(message);
        InetSocketAddress mailbox = mailbox(user, scrambled);
        voipSwitch.onMessage(message, mailbox);
        return mailboxes.get(user).poll();
    }

    /**
     * Masked UDP (provisioned connectionMode 106): a datagram of the app's to the switch port is
     * answered by one DNS response with its user's next queued message (the app reads one answer
     * a socket); false for plain UDP (the switch's own phones always).
     */
    boolean masked(String message, InetSocketAddress from, DatagramSocket socket) throws IOException {
        if (!"106".equals(voipSwitch.settings.get("connectionMode")) || voipSwitch.phones.contains(from)) {
            return false;
        }
        datagramLinks.add(mailbox(owner(message), true));
        byte[] answer = exchange(message, true);
        if (answer != null) {
            byte[] response = dnsAnswer(null, answer, cipher());
            socket.send(new DatagramPacket(response, response.length, from));
        }
        return true;
    }

    private void doh(DataInputStream in, OutputStream out) throws IOException {
        String request = line(in);
        contentLength(in);
        Matcher name = Pattern.compile("name=([^&. ]*)").matcher(request);
        byte[] data = name.find() ? Base64.getDecoder().decode(URLDecoder.decode(name.group(1), "UTF-8")) : new byte[0];
        byte[] answer = poll(new String(data, StandardCharsets.UTF_8), data, false);
        String json = "{\"Status\": 0" + (answer == null ? "" : ", \"Answer\": [{\"name\": \"sip\", \"type\": 16, \"data\": \"\\\""
                + Base64.getEncoder().encodeToString(answer) + "\\\"\"}]") + "}";
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/dns-json\r\nContent-Length: " + json.length()
                + "\r\nConnection: close\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---- datagram transports ----

    private void datagram(String kind, DatagramSocket socket, byte[] data, InetSocketAddress from) throws IOException {
        if (kind.equals("110")) {
            dns(socket, data, from);
            return;
        }
        if (kind.equals("111")) {
            data = Base64.getDecoder().decode(data);
        }
        datagramLinks.add(from);
        links.put(from, message -> {
            byte[] wire = Scrambler.encode(message, voipSwitch.key());
            wire = kind.equals("111") ? Base64.getEncoder().encode(wire) : wire;
            socket.send(new DatagramPacket(wire, wire.length, from));
        });
        voipSwitch.onMessage(Scrambler.decode(data, voipSwitch.key()), from);
    }

    /** A DNS query whose name carries a message (Base64 labels before the domain): answered by dnsAnswer. */
    private void dns(DatagramSocket socket, byte[] query, InetSocketAddress from) throws IOException {
        byte[] data = queried(query);
        byte[] response = dnsAnswer(query, poll(new String(data, StandardCharsets.UTF_8), data, true), cipher());
        socket.send(new DatagramPacket(response, response.length, from));
    }

    /** DNS provisioning (the app's StunReceiver): a query to the provisioning port carrying the request, answered in a CNAME; false for a plain request. */
    boolean provisions(byte[] query, InetSocketAddress from, DatagramSocket socket) throws IOException {
        if (new String(query, 0, Math.min(9, query.length), StandardCharsets.ISO_8859_1).equals("STUN/1.0 ")) {
            return false;
        }
        byte[] answer = voipSwitch.provisioning(new String(queried(query), StandardCharsets.UTF_8), true).getBytes(StandardCharsets.UTF_8);
        byte[] response = dnsAnswer(query, answer, false);
        socket.send(new DatagramPacket(response, response.length, from));
        return true;
    }

    /** The message a DNS query's name carries: its Base64 labels before the domain. */
    private byte[] queried(byte[] query) {
        StringBuilder name = new StringBuilder();
        for (int p = 12; query[p] != 0; p += (query[p] & 0xFF) + 1) {
            name.append('.').append(new String(query, p + 1, query[p] & 0xFF, StandardCharsets.ISO_8859_1));
        }
        String text = name.toString();
        String domain = "." + voipSwitch.settings.getOrDefault("domain", "");
        text = text.endsWith(domain) ? text.substring(0, text.length() - domain.length()) : text;
        return Base64.getDecoder().decode(text.replace(".", ""));
    }

    /**
     * The response to query (null: none, masked UDP) with answer, if any, as a CNAME
     * "###.&lt;Base64 labels&gt;", or as TXT character-strings (useCipher provisioned).
     */
    private byte[] dnsAnswer(byte[] query, byte[] answer, boolean txt) {
        int p = 12; // past the question's name
        while (query != null && query[p] != 0) {
            p += (query[p] & 0xFF) + 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query == null ? new byte[2] : query, 0, 2);
        out.write(new byte[] {(byte) 0x81, (byte) 0x80, 0, (byte) (query == null ? 0 : 1), 0, (byte) (answer == null ? 0 : 1), 0, 0, 0, 0}, 0, 10);
        if (query != null) {
            out.write(query, 12, p + 5 - 12);
        }
        if (answer != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] text = txt ? answer : ("###" + Base64.getEncoder().encodeToString(answer)).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < text.length; i += txt ? 255 : 63) {
                int length = Math.min(text.length - i, txt ? 255 : 63);
                data.write(length);
                data.write(text, i, length);
            }
            if (!txt) {
                data.write(0);
            }
            out.write(new byte[] {0, 0, (byte) (txt ? 16 : 5), 0, 1, 0, 0, 0, 0, (byte) (data.size() >> 8), (byte) data.size()}, 0, 11);
            out.writeBytes(data.toByteArray());
        }
        return out.toByteArray();
    }

    // ---- media relay ----

    /** The relay of the app's SDP port: RTP that comes to its socket goes to the app's media connection or polls. */
    private synchronized Relay relay(int port) throws IOException {
        Relay relay = relays.get(port);
        if (relay == null) {
            Relay created = new Relay();
            created.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            relays.put(port, created);
            daemon(() -> {
                while (!created.socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
                    created.socket.receive(packet);
                    byte[] rtp = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (created.media != null) {
                        created.media.send(rtp);
                    } else {
                        created.polled.add(rtp);
                    }
                }
            });
            relay = created;
        }
        return relay;
    }

    /** An SDP that a transport's user sends: its media port becomes its relay's. */
    String relaySdp(String message, InetSocketAddress from) throws IOException {
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(message);
        if (!"1".equals(voipSwitch.settings.get("enableSocialBypass")) || !links.containsKey(from) || !port.find()) {
            return message;
        }
        Relay relay = relay(Integer.parseInt(port.group(1)));
        Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(message);
        if (datagramLinks.contains(from) && host.find()) {
            InetSocketAddress media = new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
            relay.media = rtp -> relay.socket.send(new DatagramPacket(rtp, rtp.length, media));
        }
        String body = message.substring(message.indexOf("\r\n\r\n") + 4).replace("m=audio " + port.group(1) + " ",
                "m=audio " + relay.socket.getLocalPort() + " ");
        return message.substring(0, message.indexOf("\r\n\r\n") + 4).replaceFirst("Content-Length: \\d+", "Content-Length: " + body.length()) + body;
    }
}
