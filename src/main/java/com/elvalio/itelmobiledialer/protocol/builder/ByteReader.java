package com.elvalio.itelmobiledialer.protocol.builder;

/** Reads numbers out of packets, in network byte order. */
public final class ByteReader {
    public static int readInt(byte[] data, int off) {
        return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
    }
}
