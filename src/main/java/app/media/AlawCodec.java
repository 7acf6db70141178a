package app.media;

/** G.711 A-law (RTP payload type 8): one byte per 16-bit sample. */
public final class AlawCodec {
    private static final AlawCodec instance = new AlawCodec();

    public static AlawCodec getInstance() {
        return instance;
    }

    /** Decodes len bytes from data[off] into out[0..len); returns the number of samples. */
    public int decode(byte[] data, int off, int len, short[] out) {
        for (int i = 0; i < len; i++) {
            int a = (data[off + i] ^ 0x55) & 0xFF;
            int exponent = (a & 0x70) >> 4;
            int magnitude = ((a & 0x0F) << 4) + 8;
            if (exponent > 0) {
                magnitude = (magnitude + 0x100) << (exponent - 1);
            }
            out[i] = (short) ((a & 0x80) != 0 ? magnitude : -magnitude);
        }
        return len;
    }

    /** Encodes len samples from pcm[off] into out[outOff..]; returns the number of bytes. */
    public int encode(short[] pcm, int off, int len, byte[] out, int outOff) {
        for (int i = 0; i < len; i++) {
            int sample = pcm[off + i];
            int sign = sample >= 0 ? 0x80 : 0;
            int magnitude = Math.min(sample >= 0 ? sample : -sample - 1, 32767) >> 3;
            int exponent = 0;
            while (exponent < 7 && magnitude >= (0x20 << exponent)) {
                exponent++;
            }
            int mantissa = exponent == 0 ? magnitude >> 1 : (magnitude >> exponent) & 0x0F;
            out[outOff + i] = (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
        }
        return len;
    }
}
