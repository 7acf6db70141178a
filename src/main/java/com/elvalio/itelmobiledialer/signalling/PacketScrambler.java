package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.RandomBytes;

import java.util.Random;

public final class PacketScrambler {

    static Random random = new Random();

    /**
     * Scrambles the payload behind a random header, then hides the header length
     * at two random positions inside the header. The two positions are stored in
     * the first two header bytes, masked with the third and fourth header bytes.
     * The four overwritten header bytes are appended after the payload.
     *
     * @return offset after the appended bytes on success<br/>
     *         -1 on error
     */
    static int wrap(byte[] data, int start, int len, byte[] key) {
        int headerLength = random.nextInt(250) + 5;
        int lastByte = scramble(data, start, len, key, RandomBytes.generate(headerLength), headerLength);
        if (lastByte <= 0) {
            return -1;
        }
        byte positionA;
        byte positionB;
        positionA = (byte) ((random.nextInt(headerLength - 2) + 2) & 0xff);
        positionB = positionA;
        int trial = 0;
        while (positionA == positionB && trial < 100) {
            positionB = (byte) ((random.nextInt(headerLength - 2) + 2) & 0xff);
            trial++;
        }
        if (positionA == positionB) {
            return -1;
        }
        data[lastByte + 0] = data[start + 0];
        data[lastByte + 1] = data[start + 1];
        data[lastByte + 2] = data[start + (positionA & 0xff)];
        data[lastByte + 3] = data[start + (positionB & 0xff)];
        data[start + 0] = positionA;
        data[start + 1] = positionB;
        data[start + (positionA & 0xff)] = (byte) ((headerLength >> 8) & 0xff);
        data[start + (positionB & 0xff)] = (byte) (headerLength & 0xff);
        data[start + 0] ^= data[start + 2];
        data[start + 1] ^= data[start + 3];
        return lastByte + 4;
    }

    /**
     * Reverses the scrambling: unmasks the payload that follows the
     * {@code skipped} header bytes, subtracts the key and moves it to
     * {@code start}.
     *
     * @return offset next to payload end on success<br/>
     *         -1 on error
     */
    static int unwrap(int start, int len, int skipped, byte[] data, byte[] key) {
        if ((data == null) || (key == null) || (start < 0) || len <= 0 || skipped <= 0 || start >= len || skipped >= len
                || start + len > data.length) {
            return -1;
        }
        try {
            int toScramble = len - skipped;
            byte[] mask = new byte[skipped];
            System.arraycopy(data, start, mask, 0, skipped);
            for (int i = 0; i < toScramble; i++) {
                data[start + i] = (byte) (data[start + skipped + i] ^ mask[i % skipped]);
                data[start + i] = (byte) (data[start + i] - key[i % key.length]);
            }
            return start + toScramble;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Scrambles the payload while shifting it by {@code headerLen} bytes and
     * puts the header in front of it.
     * 
     * @param data
     *            byte[] to scramble
     * @param start
     *            starting point of scrambling
     * @param len
     *            length of payload
     * @param key
     *            key
     * @param header
     *            header to put at offset {@code start}
     * @param headerLen
     *            length of header
     * @return offset next to payload end on success<br/>
     *         -1 on error
     */
    static int scramble(byte[] data, int start, int len, byte[] key, byte[] header, int headerLen) {
        if (data == null || key == null || header == null) {
            return -1;
        }
        if (headerLen <= header.length && start >= 0 && len > 0 && headerLen > 0
                && start + len + headerLen <= data.length) {
            // scramble & shift
            for (int i = len - 1; i >= 0; i--) {
                data[i + headerLen + start] = (byte) ((data[i + start] + key[i % key.length]) & 0xFF);
                data[i + headerLen + start] ^= header[i % headerLen];
            }
            // concat header
            for (int i = 0; i < headerLen; i++) {
                data[start + i] = header[i];
            }
            return start + headerLen + len;
        }

        return -1;
    }

}
