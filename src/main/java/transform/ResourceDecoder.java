/*
 * Contract for decoding an object into a Resource, identified by an id.
 */
package transform;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

public interface ResourceDecoder<T, Z> {
    public Resource decode(int i, int i2, Object obj) throws IOException;

    public String getId();
}
