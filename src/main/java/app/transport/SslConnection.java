package app.transport;

/** The SSL transport: one message per TLS write, read whole by one read (tls.PtlsConnection). */
public final class SslConnection extends tls.PtlsConnection {
}
