package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Stand-in for one of the app's media obfuscation decoders (RtpReceiver, media extension
 * 115). The first commit holds neither this format nor its encoder, so nothing can be
 * inferred: the packet passes unchanged. Provisioning turns it on; the switch replacement never does.
 */
public final class PrefixCodec {
    /** Decodes data[off..off+len) in place; returns the new length. */
    public static int decode(byte[] data, int off, int len) {
        return len;
    }
}
