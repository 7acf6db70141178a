package app.media;

import app.dns.DnsUtil;

import java.io.ByteArrayOutputStream;

/**
 * Reads signalling that a switch sends in the TXT answer of a DNS response (masked mode with
 * SIPProvider.useCipher): the answer's character-strings joined; null when there is none.
 */
public final class SignalingCipher {

    public static byte[] decode(byte[] response, String key) {
        int record = DnsUtil.answerData(response, 16);
        if (record < 0) {
            return null;
        }
        int end = record + ((response[record - 2] & 0xFF) << 8 | (response[record - 1] & 0xFF));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int p = record; p < end && p < response.length; p += (response[p] & 0xFF) + 1) {
            text.write(response, p + 1, Math.min(response[p] & 0xFF, response.length - p - 1));
        }
        return text.toByteArray();
    }
}
