package app.socket;

/** Set when the media socket has received a datagram (UdpReceiverThread). */
public final class ReceiveState {
    public static volatile boolean received;
}
