package payments;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import voipswitch.VoipSwitch;

/**
 * Stands in for the operator's HTTP servers, on loopback (the JDK's com.sun.net.httpserver):
 * <ul>
 * <li>the image server: GET /images/&lt;name&gt; answers the file stubs/server/images/&lt;name&gt;
 * (the app's customization icon is &lt;imageDownloadURL&gt;S&lt;op_code&gt;_&lt;icon_file_name&gt;, its festival
 * splash &lt;imageDownloadURL&gt;&lt;festival_splash_file_name&gt;);</li>
 * <li>the card recharge server, which the app's recharge.RechargeClient POSTs to (/recharge), answering
 * "status=&lt;code&gt;[,nonce|message=&lt;text&gt;]": a form with only "user" gets a nonce (110) or 109
 * for an unknown user; a "type=recharge" form with an unknown nonce gets a new one (110), then the
 * password must be the hex MD5 of nonce+user+SIP password (108), the card and its serial must be
 * in stubs/server/recharge-cards.txt (119) and unused (120); 118 credits the card's amount to the
 * user's balance in the PaymentServer. Each nonce is good for one request.</li>
 * </ul>
 */
public final class WebServer {
    private final Map<String, String> users;
    private final PaymentServer payments;
    /** card number to {serial, amount}. */
    private final Map<String, String[]> cards = new HashMap<>();
    /** The card numbers already recharged. */
    public final Set<String> usedCards = ConcurrentHashMap.newKeySet();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /** users: username to SIP password (the switch's accounts). */
    public WebServer(Map<String, String> users, PaymentServer payments) throws IOException {
        this.users = users;
        this.payments = payments;
        for (String line : Files.readAllLines(Paths.get("stubs/server/recharge-cards.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("card")) {
                cards.put(f[1], new String[]{f[2], f[3]});
            }
        }
    }

    /** Listens on the loopback port (0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/images/", this::image);
        server.createContext("/recharge", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, recharge(form(body)).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/server/images").resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
        if (file.startsWith("stubs/server/images") && Files.isRegularFile(file)) {
            exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.toString()));
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String newNonce() {
        String nonce = Long.toHexString(PaymentServer.RANDOM.nextLong());
        nonces.add(nonce);
        return "status=110,nonce=" + nonce;
    }

    String recharge(Map<String, String> form) {
        String user = form.getOrDefault("user", "");
        if (!users.containsKey(user)) {
            return "status=109";
        }
        if (!"recharge".equals(form.get("type")) || !nonces.remove(form.getOrDefault("nonce", ""))) {
            return newNonce();
        }
        if (!VoipSwitch.md5(form.get("nonce") + user + users.get(user)).equals(form.get("password"))) {
            return "status=108";
        }
        String cardNo = form.getOrDefault("cardNo", "");
        String[] card = cards.get(cardNo);
        if (card == null || (form.containsKey("cardSerial") && !card[0].equals(form.get("cardSerial")))) {
            return "status=119,message=Unknown card";
        }
        if (!usedCards.add(cardNo)) {
            return "status=120,message=Card already used";
        }
        double amount = Double.parseDouble(card[1]);
        payments.balances.merge(user, amount, Double::sum);
        return String.format(Locale.ROOT, "status=118,message=Recharged %.2f %s", amount, payments.currency);
    }
}
