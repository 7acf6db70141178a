package voipswitch;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stands in for the switch's side of the app's signalling.PacketScrambler: the scrambling of every
 * signalling datagram when provisioning gave a key (layout at the top of the app's SIPProvider).
 */
final class Scrambler {
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] encode(byte[] payload, String keyText) {
        byte[] key = keyText.getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            return payload;
        }
        int headerLength = 5 + RANDOM.nextInt(250);
        byte[] header = new byte[headerLength];
        RANDOM.nextBytes(header);
        int a = 2 + RANDOM.nextInt(headerLength - 2);
        int b;
        do {
            b = 2 + RANDOM.nextInt(headerLength - 2);
        } while (b == a);
        byte[] w = new byte[headerLength + payload.length + 4];
        System.arraycopy(header, 0, w, 0, headerLength);
        for (int i = 0; i < payload.length; i++) {
            w[headerLength + i] = (byte) (((payload[i] + key[i % key.length]) & 0xFF) ^ header[i % headerLength]);
        }
        int end = headerLength + payload.length;
        w[end] = header[0];
        w[end + 1] = header[1];
        w[end + 2] = header[a];
        w[end + 3] = header[b];
        w[0] = (byte) a;
        w[1] = (byte) b;
        w[a] = (byte) (headerLength >> 8);
        w[b] = (byte) headerLength;
        w[0] ^= w[2];
        w[1] ^= w[3];
        return w;
    }

    /** The message text, or null when the datagram is not scrambled with this key. */
    static String decode(byte[] w, String keyText) {
        byte[] key = keyText.getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            return new String(w, StandardCharsets.UTF_8);
        }
        int n = w.length;
        if (n < 9) {
            return null;
        }
        w = Arrays.copyOf(w, n);
        int a = (w[0] ^ w[2]) & 0xFF;
        int b = (w[1] ^ w[3]) & 0xFF;
        if (a < 2 || b < 2 || a == b || a >= n || b >= n) {
            return null;
        }
        int headerLength = (w[a] & 0xFF) << 8 | (w[b] & 0xFF);
        if (headerLength <= Math.max(a, b) || headerLength + 4 > n) {
            return null;
        }
        w[0] = w[n - 4];
        w[1] = w[n - 3];
        w[a] = w[n - 2];
        w[b] = w[n - 1];
        byte[] payload = new byte[n - 4 - headerLength];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) ((w[headerLength + i] ^ w[i % headerLength]) - key[i % key.length]);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
