package app.dns;

import com.hbb20.Base64InPlace;

import java.nio.charset.StandardCharsets;

/** Reads signalling that a switch sends inside DNS answers (masked mode, DNS provisioning). */
public final class DnsUtil {

    /**
     * The payload of the first CNAME answer: the text of its name after marker, up to
     * "." + domain, with the label dots removed, Base64-decoded; null when there is none.
     */
    public static byte[] extractCnameRecord(String marker, String domain, byte[] response) {
        int record = answerData(response, 5);
        if (record < 0) {
            return null;
        }
        String name = readName(response, record);
        int start = name.indexOf(marker);
        if (start < 0) {
            return null;
        }
        int end = name.lastIndexOf("." + domain);
        name = name.substring(start + marker.length(), end > start ? end : name.length());
        byte[] text = name.replace(".", "").getBytes(StandardCharsets.ISO_8859_1);
        return java.util.Arrays.copyOf(text, Base64InPlace.decode(text, 0, text.length));
    }

    /**
     * A query (TXT when txt, else CNAME) whose name carries payload: its Base64 text in labels of
     * up to 63 characters, then domain (the DNS transport's requests).
     */
    public static byte[] query(byte[] payload, String domain, boolean txt) {
        byte[] text = java.util.Arrays.copyOf(payload, payload.length * 4 / 3 + 4);
        String name = new String(text, 0, Base64InPlace.encode(text, 0, payload.length), StandardCharsets.ISO_8859_1);
        java.io.ByteArrayOutputStream query = new java.io.ByteArrayOutputStream();
        int id = (int) (Math.random() * 65536);
        query.write(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (int i = 0; i < name.length(); i += 63) {
            label(query, name.substring(i, Math.min(name.length(), i + 63)));
        }
        for (String label : domain.split("\\.")) {
            if (!label.isEmpty()) {
                label(query, label);
            }
        }
        query.write(new byte[] {0, 0, (byte) (txt ? 16 : 5), 0, 1}, 0, 5);
        return query.toByteArray();
    }

    private static void label(java.io.ByteArrayOutputStream out, String label) {
        out.write(label.length());
        out.write(label.getBytes(StandardCharsets.ISO_8859_1), 0, label.length());
    }

    /** The offset of the data of the first answer of the given type, or -1. */
    public static int answerData(byte[] response, int type) {
        try {
            int questions = u16(response, 4);
            int answers = u16(response, 6);
            int p = 12;
            for (int i = 0; i < questions; i++) {
                p = skipName(response, p) + 4;
            }
            for (int i = 0; i < answers; i++) {
                p = skipName(response, p);
                if (u16(response, p) == type) {
                    return p + 10;
                }
                p += 10 + u16(response, p + 8);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        return -1;
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF);
    }

    private static int skipName(byte[] data, int p) {
        while (data[p] != 0) {
            if ((data[p] & 0xC0) == 0xC0) {
                return p + 2;
            }
            p += (data[p] & 0xFF) + 1;
        }
        return p + 1;
    }

    private static String readName(byte[] data, int p) {
        StringBuilder name = new StringBuilder();
        for (int jumps = 0; data[p] != 0 && jumps < 20; ) {
            if ((data[p] & 0xC0) == 0xC0) {
                p = (data[p] & 0x3F) << 8 | (data[p + 1] & 0xFF);
                jumps++;
                continue;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(data, p + 1, data[p] & 0xFF, StandardCharsets.ISO_8859_1));
            p += (data[p] & 0xFF) + 1;
        }
        return name.toString();
    }
}
