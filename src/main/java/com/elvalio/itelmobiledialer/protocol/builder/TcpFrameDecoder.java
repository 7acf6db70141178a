package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SSH-like transport (signalling extension and media extension 505): each message as an SSH
 * binary packet: packet length (4 bytes), padding length (1), payload, 4 or more random padding
 * bytes to a multiple of 8.
 */
public final class TcpFrameDecoder {
    /** Reads one packet and copies its payload to buffer; returns the payload's length. */
    public int readFrame(InputStream stream, byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int packet = in.readInt();
        int padding = in.readUnsignedByte();
        in.readFully(buffer, 0, packet - padding - 1);
        in.skipBytes(padding);
        return packet - padding - 1;
    }

    /** The packet of data[offset..offset+length). */
    public static byte[] frame(byte[] data, int offset, int length) {
        int padding = 4 + (8 - (length + 9) % 8) % 8;
        byte[] packet = RandomBytes.generate(length + padding + 5);
        int size = length + padding + 1;
        packet[0] = (byte) (size >> 24);
        packet[1] = (byte) (size >> 16);
        packet[2] = (byte) (size >> 8);
        packet[3] = (byte) size;
        packet[4] = (byte) padding;
        System.arraycopy(data, offset, packet, 5, length);
        return packet;
    }
}
