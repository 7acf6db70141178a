package com.hbb20;

import android.util.Base64;

/**
 * The app's own Base64 codec, in place (no CountryCodePicker class, though it sits in that package):
 * the Base64 camouflage of the signalling and media transports.
 */
public final class Base64InPlace {
    /** Decodes data[off..off+len) to data[off..); returns the decoded length (0 when it is no Base64). */
    public static int decode(byte[] data, int off, int len) {
        try {
            byte[] decoded = Base64.decode(data, off, len, Base64.DEFAULT);
            System.arraycopy(decoded, 0, data, off, decoded.length);
            return decoded.length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Encodes data[off..off+len) to data[off..) (the array needs room for 4/3 of it); returns the encoded length. */
    public static int encode(byte[] data, int off, int len) {
        byte[] encoded = Base64.encode(data, off, len, Base64.NO_WRAP);
        System.arraycopy(encoded, 0, data, off, encoded.length);
        return encoded.length;
    }
}
