package app.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The PTLS transport: plain TCP that looks like TLS, each message in the header of a TLS
 * application-data record (0x17 0x03 0x03, length) and nothing encrypted.
 */
public class PtlsSocket extends tls.PtlsConnection {
    @Override
    protected Socket open(InetSocketAddress address) throws IOException {
        Socket plain = new Socket();
        plain.connect(address, 2000);
        return plain;
    }

    /** Reads one message (the body of one record). */
    @Override
    public int read(byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readByte();
        in.readShort();
        int length = in.readUnsignedShort();
        in.readFully(buffer, 0, length);
        return length;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        byte[] record = new byte[length + 5];
        record[0] = 0x17;
        record[1] = record[2] = 3;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(buffer, offset, record, 5, length);
        super.write(record, 0, record.length);
    }
}
