package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Stand-in for the app's session-based packet decoders (RtpReceiver's media extension 114 and
 * SIPProvider's decoders of extensions 119, 123, 124 and 127). The first commit holds neither
 * these formats nor their encoders, so nothing can be inferred: packets pass unchanged.
 * Provisioning turns them on; the switch replacement never does.
 */
public final class PacketCodec {
    /** Extension 127: the value its header carries at byte 8. */
    public int headerValue;

    public void initSession() {
    }

    /** Decodes data[off..off+len) in place; returns the new length. */
    public int decode(byte[] data, int off, int len) {
        return len;
    }
}
