package androidx.lifecycle;

/**
 * Stand-in for the app's own media decoder of extension 117, which the first commit names under
 * this library-like name (RtpReceiver). Neither the format nor its encoder is in the first commit,
 * so nothing can be inferred: the packet passes unchanged. Provisioning turns it on; the switch
 * replacement never does.
 */
public final class c0_2 {
    /** Decodes data[off..off+len) in place; returns the new length. */
    public static int d(byte[] data, int off, int len) {
        return len;
    }
}
