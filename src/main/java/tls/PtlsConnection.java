package tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection to the switch (the TLS transport of signalling and media). The switch's
 * certificate is its own, not one a public authority signs: the transport is a disguise of
 * traffic, so the certificate is taken as it is.
 */
public class PtlsConnection {
    protected Socket socket;

    /** The TLS sockets of the transports (also the DNS-over-HTTPS connections). */
    public static SSLSocketFactory factory() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected Socket open(InetSocketAddress address) throws IOException {
        return factory().createSocket(address.getAddress(), address.getPort());
    }

    public void connect(InetSocketAddress address) throws IOException {
        socket = open(address);
        socket.setTcpNoDelay(true);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }

    public void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return socket.getInputStream().read(buffer, offset, length);
    }

    /** Reads exactly length bytes; EOFException at the end of the stream. */
    public int readFully(byte[] buffer, int offset, int length) throws IOException {
        new DataInputStream(socket.getInputStream()).readFully(buffer, offset, length);
        return length;
    }

    /** One read: a whole message when the other side writes each one at once. */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int readPacket(byte[] buffer) throws IOException {
        return read(buffer);
    }

    /** Writes one message. */
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        socket.getOutputStream().write(buffer, offset, length);
        socket.getOutputStream().flush();
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
