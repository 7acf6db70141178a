package payments;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the top-up and mobile-money side of the VoIP switch, which the app's
 * topup.TopUpClient and mobilemoney.MobileMoneyConnection reach on the switch's TCP port. It
 * answers from the small tables in stubs/server/payment-tables.txt: it logs accounts in, lists
 * countries, operators and banks, computes costs from the rates and charges, takes them off the
 * account's balance and keeps each top-up's and transfer's status (pending until deliveryMillis
 * have passed, then success). Both protocols may share one port: a session whose first message
 * is a money login (1154) speaks mobile money, whose frames count their 4-byte header in the
 * length; any other session speaks top-up.
 */
public final class PaymentServer {
    static final int FAILED = 0, SUCCESS = 1, PENDING = 2;
    static final SecureRandom RANDOM = new SecureRandom();

    /** Milliseconds from an accepted top-up or transfer to its delivery. */
    public volatile long deliveryMillis = 10000;
    /** Every top-up and transfer by its id. */
    public final Map<Integer, Record> records = new ConcurrentHashMap<>();
    final Map<String, String> secrets = new HashMap<>();
    final Map<String, Double> balances = new ConcurrentHashMap<>();
    final List<Item> countries = new ArrayList<>();
    String currency = "USD";
    double smsCost;
    private final AtomicInteger lastId = new AtomicInteger(1000);
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;

    /** A country, operator, product, bank or service line of the tables. */
    static final class Item {
        int id;
        String name, currency;
        double rate, fee;
        final List<Item> operators = new ArrayList<>(), banks = new ArrayList<>(), children = new ArrayList<>();
    }

    /** One top-up or transfer. */
    public final class Record {
        public final String login, number, amount;
        public final boolean money;
        final int firstStatus;
        final long time = System.currentTimeMillis();

        Record(String login, boolean money, String number, String amount, int firstStatus) {
            this.login = login;
            this.money = money;
            this.number = number;
            this.amount = amount;
            this.firstStatus = firstStatus;
        }

        public int status() {
            boolean delivered = System.currentTimeMillis() - time >= deliveryMillis;
            return firstStatus == PENDING && delivered ? SUCCESS : firstStatus;
        }
    }

    public PaymentServer() throws IOException {
        this(Paths.get("stubs/server/payment-tables.txt"));
    }

    public PaymentServer(Path tables) throws IOException {
        Item country = null, parent = null;
        for (String line : Files.readAllLines(tables)) {
            String[] f = line.trim().split("\\s+", 5);
            switch (f[0]) {
                case "currency": currency = f[1]; break;
                case "sms": smsCost = Double.parseDouble(f[1]); break;
                case "account":
                    secrets.put(f[1], f[2]);
                    balances.put(f[1], Double.parseDouble(f[3]));
                    break;
                case "country":
                    country = item(Integer.parseInt(f[1]), f[4]);
                    country.currency = f[2];
                    country.rate = Double.parseDouble(f[3]);
                    countries.add(country);
                    break;
                case "operator":
                    country.operators.add(parent = item(Integer.parseInt(f[1]), line.trim().split("\\s+", 3)[2]));
                    break;
                case "bank":
                    country.banks.add(parent = item(0, line.trim().split("\\s+", 3)[2]));
                    parent.fee = Double.parseDouble(f[1]);
                    break;
                case "product": parent.children.add(item(Integer.parseInt(f[1]), line.trim().split("\\s+", 3)[2])); break;
                case "service": parent.children.add(item(0, line.trim().split("\\s+", 2)[1])); break;
                default: break;
            }
        }
    }

    private static Item item(int id, String name) {
        Item item = new Item();
        item.id = id;
        item.name = name;
        return item;
    }

    /** The login's balance as "<amount> <currency>" (the switch tells it at registration). */
    public String balance(String login) {
        return String.format(Locale.ROOT, "%.2f %s", balances.getOrDefault(login, 0.0), currency);
    }

    /** Listens on the loopback port (0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        listener = new ServerSocket();
        // A restarted switch takes its old port back while the last connections linger.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Thread accepter = new Thread(() -> {
            try {
                while (true) {
                    serve(listener.accept());
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "payment-server");
        accepter.setDaemon(true);
        accepter.start();
        return listener.getLocalPort();
    }

    /** Closes the listener and every open session. */
    public synchronized void stop() throws IOException {
        if (listener != null) {
            listener.close();
        }
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /** Answers one connection until it closes; a switch that accepted it on its own port may hand it here. */
    public void serve(Socket socket) {
        sockets.add(socket);
        Thread thread = new Thread(() -> {
            try (Socket s = socket) {
                new Session(s).run();
            } catch (IOException closed) {
                // the client went away
            } finally {
                sockets.remove(socket);
            }
        }, "payment-session");
        thread.setDaemon(true);
        thread.start();
    }

    static String hex(String algorithm, String source) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(source.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static Item find(List<Item> items, int id, String name) {
        for (Item item : items) {
            if (item.id == id && (name == null || item.name.equals(name))) {
                return item;
            }
        }
        return null;
    }

    private final class Session {
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, List<byte[]>> tags = new HashMap<>();
        boolean money, loggedIn;
        String login = "", challenge = "", password = "", nonce = "";
        Item quoteCountry, quoteItem;
        String quoteAmount, quoteCost, quoteToken, quoteNumber;
        double quoteTotal;

        Session(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            for (boolean first = true; ; first = false) {
                int type = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                money = first ? type == 1154 : money;
                byte[] body = new byte[money ? length - 4 : length];
                in.readFully(body);
                tags.clear();
                for (int pos = 0; pos + 4 <= body.length; ) {
                    int tag = (body[pos] & 0xFF) << 8 | body[pos + 1] & 0xFF;
                    int len = (body[pos + 2] & 0xFF) << 8 | body[pos + 3] & 0xFF;
                    byte[] value = new byte[len];
                    System.arraycopy(body, pos + 4, value, 0, len);
                    tags.computeIfAbsent(tag, t -> new ArrayList<>()).add(value);
                    pos += 4 + len;
                }
                if (!(money ? money(type) : topUp(type))) {
                    return;
                }
            }
        }

        String text(int tag) {
            List<byte[]> values = tags.get(tag);
            return values == null ? "" : new String(values.get(0), StandardCharsets.UTF_8);
        }

        int number(int tag) {
            byte[] v = tags.containsKey(tag) ? tags.get(tag).get(0) : new byte[4];
            return (v[0] & 0xFF) << 24 | (v[1] & 0xFF) << 16 | (v[2] & 0xFF) << 8 | v[3] & 0xFF;
        }

        boolean topUp(int type) throws IOException {
            Frame answer = new Frame();
            if (type == 266) {
                login = text(769);
                challenge = random();
                return answer.text(770, challenge).send(271);
            } else if (type == 527) {
                String secret = secrets.get(login);
                if (secret == null || !hex("SHA-1", challenge + login + secret).equals(text(770))) {
                    return answer.send(514) && false;
                }
                loggedIn = true;
                password = random();
                answer.text(770, password);
                for (Item country : countries) {
                    answer.named(775, country);
                }
                return answer.send(522);
            } else if (type == 270) {
                return status(784, answer);
            } else if (type < 267 || type > 269) {
                return false;
            }
            String secret = secrets.get(text(769));
            if (!loggedIn || !login.equals(text(769)) || !hex("MD5", password + login + secret).equals(text(770))) {
                return answer.send(514) && false;
            }
            if (type == 267) {
                Item country = find(countries, number(799), null);
                answer.text(776, country == null ? "" : country.currency);
                for (Item operator : country == null ? new ArrayList<Item>() : country.operators) {
                    answer.named(772, operator);
                    for (Item product : operator.children) {
                        answer.named(787, product);
                    }
                }
                return answer.send(523);
            } else if (type == 268) {
                quoteItem = null;
                for (Item country : countries) {
                    Item operator = find(country.operators, number(802), null);
                    if (operator != null && find(operator.children, number(803), null) != null) {
                        quoteCountry = country;
                        quoteItem = operator;
                    }
                }
                double amount = parse(text(774));
                if (quoteItem == null || !(amount > 0)) {
                    quoteItem = null;
                    return answer.text(800, "0").text(795, "Invalid amount or operator").send(524);
                }
                quoteAmount = text(774);
                quoteTotal = amount / quoteCountry.rate;
                quoteCost = format(quoteTotal);
                boolean enough = balances.get(login) >= quoteTotal;
                return answer.text(800, enough ? "1" : "0")
                        .text(795, enough ? "Balance is sufficient" : "Insufficient balance")
                        .text(778, quoteCost).text(774, quoteAmount).text(804, currency).send(524);
            }
            if (quoteItem == null || quoteItem.id != number(802) || !quoteCost.equals(text(773))
                    || !currency.equals(text(774))) {
                return answer.text(791, "0").text(795, "No matching amount request").send(525);
            }
            return accept(false, "", quoteAmount + " " + quoteCountry.currency, 784, answer, 525, "Top-up");
        }

        /** Takes the quoted total off the balance and records it; answers the new id and its status. */
        boolean accept(boolean isMoney, String number, String amount, int idTag, Frame answer, int type, String what)
                throws IOException {
            synchronized (balances) {
                if (balances.get(login) < quoteTotal) {
                    return answer.text(791, "0").text(795, "Insufficient balance").send(type);
                }
                balances.put(login, balances.get(login) - quoteTotal);
            }
            int id = lastId.incrementAndGet();
            records.put(id, new Record(login, isMoney, number, amount, PENDING));
            quoteItem = null;
            answer.text(idTag, String.valueOf(id)).text(791, String.valueOf(PENDING));
            return (isMoney ? answer : answer.text(798, "topup")).text(795, what + " accepted, pending").send(type);
        }

        boolean status(int idTag, Frame answer) throws IOException {
            for (byte[] value : tags.getOrDefault(idTag, new ArrayList<>())) {
                Record record = records.get((int) parse(new String(value, StandardCharsets.UTF_8)));
                if (record != null && record.login.equals(text(769))) {
                    int status = record.status();
                    answer.text(idTag, new String(value, StandardCharsets.UTF_8)).text(791, String.valueOf(status))
                            .text(795, status == SUCCESS ? "Delivered" : status == PENDING ? "Pending" : "Failed");
                }
            }
            return answer.send(526);
        }

        boolean money(int type) throws IOException {
            Frame answer = new Frame();
            if (type == 1154) {
                String user = text(769), secret = secrets.get(user);
                if (text(1153).isEmpty() || !text(1153).equals(nonce)) {
                    nonce = text(1153).isEmpty() ? random() : "";
                    return answer.text(1153, nonce).text(1103, nonce.isEmpty() ? "0" : "6").send(1155);
                }
                if (secret == null || !hex("MD5", nonce + user + secret).equals(text(770))) {
                    return answer.send(514) && false;
                }
                loggedIn = true;
                login = user;
                nonce = random();
                answer.text(1153, nonce).text(1103, "1");
                for (Item country : countries) {
                    answer.text(799, String.valueOf(country.id)).text(796, country.name);
                }
                return answer.send(1155);
            } else if (type == 270) {
                return status(1165, answer);
            } else if (!loggedIn || type < 1156 || type > 1160) {
                return answer.send(514) && false;
            }
            Item country = find(countries, (int) parse(text(799)), null);
            if (type == 1156) {
                answer.text(776, country == null ? "" : country.currency);
                for (Item bank : country == null ? new ArrayList<Item>() : country.banks) {
                    answer.text(1100, bank.name);
                    for (Item service : bank.children) {
                        answer.text(611, service.name);
                    }
                }
                return answer.send(1157);
            } else if (type == 1158) {
                quoteItem = country == null ? null : find(country.banks, 0, text(1100));
                double amount = parse(text(774));
                if (quoteItem == null || !(amount > 0) || text(773).isEmpty()) {
                    quoteItem = null;
                    return answer.text(791, "0").text(795, "Invalid amount, number or bank").send(1159);
                }
                double cost = amount * (1 + quoteItem.fee / 100) / country.rate;
                quoteTotal = cost + smsCost;
                quoteAmount = text(774) + " " + country.currency;
                quoteNumber = text(773);
                quoteToken = random();
                boolean enough = balances.get(login) >= quoteTotal;
                return answer.text(791, enough ? "1" : "0")
                        .text(795, enough ? "Balance is sufficient" : "Insufficient balance")
                        .text(780, format(smsCost)).text(778, format(cost)).text(1153, quoteToken).send(1159);
            }
            if (quoteItem == null || !quoteToken.equals(text(1153))) {
                return answer.text(791, "0").text(795, "No matching balance request").send(1161);
            }
            return accept(true, quoteNumber, quoteAmount, 1165, answer, 1161, "Transfer");
        }

        /** One answer: its attributes, then sent with the length rule of the session's protocol. */
        final class Frame {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();

            Frame text(int tag, String value) {
                return bytes(tag, value.getBytes(StandardCharsets.UTF_8));
            }

            Frame named(int tag, Item item) {
                byte[] name = item.name.getBytes(StandardCharsets.UTF_8);
                byte[] value = new byte[name.length + 2];
                value[0] = (byte) (item.id >> 8);
                value[1] = (byte) item.id;
                System.arraycopy(name, 0, value, 2, name.length);
                return bytes(tag, value);
            }

            Frame bytes(int tag, byte[] value) {
                short2(body, tag);
                short2(body, value.length);
                body.write(value, 0, value.length);
                return this;
            }

            boolean send(int type) throws IOException {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                short2(frame, type);
                short2(frame, body.size() + (money ? 4 : 0));
                body.writeTo(frame);
                synchronized (out) {
                    out.write(frame.toByteArray());
                    out.flush();
                }
                return true;
            }
        }
    }

    static void short2(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
