/*
 * Appends the MD5 digest of source's byte range to dest, two hexChars entries per digest byte,
 * high nibble first. The static digest is shared, so the method is synchronized and resets it on
 * each call.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hex {
	static MessageDigest digest;
	private static byte[] hexChars;

	static {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		Md5Hex.hexChars = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
				97, 98, 99, 100, 101, 102 };
	}

	public synchronized static void hashInto(ByteArray dest, ByteArray source) {
		Md5Hex.digest.reset();
		Md5Hex.digest.update(source.arr, source.offset, source.length);
		final byte[] hash = Md5Hex.digest.digest();

		// Output starts after dest's current content, so dest.arr needs room for 32 more bytes
		// there.
		final int offset = dest.offset + dest.length;
		for (int i = 0; i < hash.length; ++i) {
			dest.arr[offset + (i << 1)] = Md5Hex.hexChars[(hash[i] >>> 4) & 0xf];
			dest.arr[offset + (i << 1) + 1] = Md5Hex.hexChars[hash[i] & 0xf];
		}

		dest.length += hash.length << 1;
	}
}
