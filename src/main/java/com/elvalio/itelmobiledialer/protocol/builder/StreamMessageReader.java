package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The HTTP transport (signalling extension and media extension 504), read side: one HTTP message
 * (request or response line, headers, an empty line, Content-Length bytes of body).
 */
public final class StreamMessageReader {
    /** Reads one HTTP message and copies its body to buffer; returns the body's length. */
    public static int readMessage(InputStream stream, byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        in.readFully(buffer, 0, length);
        return length;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
