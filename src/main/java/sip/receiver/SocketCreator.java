package sip.receiver;

/** Called by a receive thread that is done with its socket (TcpSignallingSocketManager: one exchange per connection). */
public interface SocketCreator {
    void requestNewSocket();
}
