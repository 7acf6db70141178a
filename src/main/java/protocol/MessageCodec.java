package protocol;

import java.io.ByteArrayOutputStream;

/**
 * Top-up and mobile-money frames: a 2-byte type, a 2-byte body length, then TLV attributes
 * ([2-byte tag][2-byte length][value]), all big-endian. build() gives the type and the attributes;
 * encode() puts the body length after the type, as the frame goes on the wire.
 */
public final class MessageCodec {
    private final int type;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MessageCodec(int type) {
        this.type = type;
    }

    public void begin() {
        body.reset();
    }

    public void addString(int tag, String value) {
        addBytes(tag, value.getBytes());
    }

    public void addInt(int tag, int value) {
        addBytes(tag, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private void addBytes(int tag, byte[] value) {
        writeShort(body, tag);
        writeShort(body, value.length);
        body.write(value, 0, value.length);
    }

    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    public static byte[] encode(byte[] typeAndBody) {
        int bodyLength = typeAndBody.length - 2;
        byte[] frame = new byte[typeAndBody.length + 2];
        System.arraycopy(typeAndBody, 0, frame, 0, 2);
        frame[2] = (byte) (bodyLength >> 8);
        frame[3] = (byte) bodyLength;
        System.arraycopy(typeAndBody, 2, frame, 4, bodyLength);
        return frame;
    }

    public static int readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
