/*
 * Contract for cache keys: value-based equals and hashCode, plus writing the key into a supplied
 * MessageDigest.
 */
package transform;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public interface CacheKey {
    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

    public void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException;
}
