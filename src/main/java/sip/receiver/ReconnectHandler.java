package sip.receiver;

/** Implemented by the signalling socket managers; called when a socket is ready. */
public interface ReconnectHandler {
    void onReady();
}
