package com.elvalio.itelmobiledialer.protocol.builder;

import java.security.SecureRandom;

/** Random filler bytes (PacketScrambler's header). */
public final class RandomBytes {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
