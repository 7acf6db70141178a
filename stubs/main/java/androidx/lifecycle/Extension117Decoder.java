package androidx.lifecycle;

/**
 * Stand-in for the app's own media decoder of extension 117 (RtpReceiver), which sits in this
 * package though it is no lifecycle class. Neither the format nor its encoder is in the first commit,
 * so nothing can be inferred: the packet passes unchanged. Provisioning turns it on; the switch
 * replacement never does.
 */
public final class Extension117Decoder {
    /** Decodes data[off..off+len) in place; returns the new length. */
    public static int decode(byte[] data, int off, int len) {
        return len;
    }
}
