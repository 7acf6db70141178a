/*
 * Returns the SHA-1 digest of a string's bytes, in the platform default charset, as 40 lowercase
 * hex characters, two per byte. One static digest serves all calls, so the method is synchronized
 * and resets it first.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Util {
  static MessageDigest digest;
  static {
    try {
      digest = MessageDigest.getInstance("SHA-1");
    }

    catch(final NoSuchAlgorithmException e) {
    }
  }

  public synchronized static String sha1Hex(final String source) {
    Sha1Util.digest.reset();
    Sha1Util.digest.update(source.getBytes());
    final byte[] hash = Sha1Util.digest.digest();
    final StringBuilder sb = new StringBuilder();

    for(final byte b : hash)
      sb.append(String.format("%02x", b));

    return sb.toString();
  }
}
