package app.media;

/** G.711 µ-law (RTP payload type 0): one byte per 16-bit sample. */
public final class UlawCodec {
    private static final UlawCodec instance = new UlawCodec();

    public static UlawCodec getInstance() {
        return instance;
    }

    /** Decodes len bytes from data[off] into out[0..len); returns the number of samples. */
    public int decode(byte[] data, int off, int len, short[] out) {
        for (int i = 0; i < len; i++) {
            int u = ~data[off + i] & 0xFF;
            int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
            out[i] = (short) ((u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
        }
        return len;
    }

    /** Encodes len samples from pcm[off] into out[outOff..]; returns the number of bytes. */
    public int encode(short[] pcm, int off, int len, byte[] out, int outOff) {
        for (int i = 0; i < len; i++) {
            int sample = pcm[off + i];
            int sign = sample < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
            int exponent = 7;
            while (exponent > 0 && (magnitude & (0x4000 >> (7 - exponent))) == 0) {
                exponent--;
            }
            int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
            out[outOff + i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return len;
    }
}
