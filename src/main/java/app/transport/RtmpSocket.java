package app.transport;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The RTMP transport: plain TCP carrying each message as an RTMP audio message on chunk stream 3
 * (a 12-byte type-0 chunk header, then the body in chunks of 128 bytes, each further chunk after
 * a one-byte type-3 header).
 */
public final class RtmpSocket extends PtlsSocket {
    private static final int CHUNK = 128;

    @Override
    public int read(byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[12];
        in.readFully(header);
        int length = (header[4] & 0xFF) << 16 | (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
        for (int done = 0; done < length; done += CHUNK) {
            if (done > 0) {
                in.readByte();
            }
            in.readFully(buffer, done, Math.min(CHUNK, length - done));
        }
        return length;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length + 20 + length / CHUNK);
        out.write(new byte[] {3, 0, 0, 0, (byte) (length >> 16), (byte) (length >> 8), (byte) length, 8, 1, 0, 0, 0}, 0, 12);
        for (int done = 0; done < length; done += CHUNK) {
            if (done > 0) {
                out.write(0xC3);
            }
            out.write(buffer, offset + done, Math.min(CHUNK, length - done));
        }
        byte[] message = out.toByteArray();
        socket.getOutputStream().write(message);
        socket.getOutputStream().flush();
    }
}
