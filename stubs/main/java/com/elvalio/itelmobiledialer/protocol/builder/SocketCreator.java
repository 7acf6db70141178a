package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Stand-in for one of the app's media obfuscation decoders (RtpReceiver, media extensions 112 and
 * 113). The first commit holds neither this format nor its encoder, so nothing can be inferred:
 * the packet passes unchanged. Provisioning turns it on; the switch replacement never does.
 */
public final class SocketCreator {
    /** Decodes data[0..len) in place; returns the new length. */
    public static int decode(byte[] data, int len) {
        return len;
    }
}
