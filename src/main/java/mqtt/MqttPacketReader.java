package mqtt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The MQTT transport (MQTT 3.1.1 framing): the app opens with CONNECT, each message then goes as
 * the payload of a PUBLISH (QoS 0) on the topic "sip"; the switch answers CONNACK and PUBLISHes.
 */
public final class MqttPacketReader {
    /**
     * Reads one packet; for a PUBLISH copies its payload to buffer[offset..) and returns its length,
     * for any other packet (CONNACK, PINGRESP) returns 0.
     */
    public static int readPacket(InputStream stream, byte[] buffer, int offset) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int type = in.readUnsignedByte();
        int length = 0;
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.readUnsignedByte();
            length |= (b & 0x7F) << shift;
        }
        if (type >> 4 != 3) {
            in.skipBytes(length);
            return 0;
        }
        int topic = in.readUnsignedShort();
        in.skipBytes(topic + ((type & 6) != 0 ? 2 : 0));
        length -= 2 + topic + ((type & 6) != 0 ? 2 : 0);
        in.readFully(buffer, offset, length);
        return length;
    }

    /** A PUBLISH of data[offset..offset+length) on the topic "sip". */
    public static byte[] publish(byte[] data, int offset, int length) {
        return packet(0x30, new byte[] {0, 3, 's', 'i', 'p'}, data, offset, length);
    }

    /** The CONNECT that opens the session (protocol level 4, clean session, keep-alive 60 s). */
    public static byte[] connect(String clientId) {
        byte[] id = clientId.getBytes();
        byte[] header = {0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, (byte) id.length};
        return packet(0x10, header, id, 0, id.length);
    }

    private static byte[] packet(int type, byte[] head, byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + head.length + 5);
        out.write(type);
        int remaining = head.length + length;
        do {
            out.write((remaining & 0x7F) | (remaining > 0x7F ? 0x80 : 0));
            remaining >>= 7;
        } while (remaining > 0);
        out.write(head, 0, head.length);
        out.write(data, offset, length);
        return out.toByteArray();
    }
}
