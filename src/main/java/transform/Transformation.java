/*
 * Contract for mapping one Resource to another, identified by an id.
 */
package transform;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> {
    public Resource<T> transform(Resource<T> resource, int i, int i2);

    public String getId();
}
