/*
 * Contract for writing an object to a buffered stream, reporting success.
 */
package transform;

import java.io.BufferedOutputStream;

public interface StreamEncoder<T> {
    public boolean encode(Object obj, BufferedOutputStream bufferedOutputStream);

    public String getId();
}
