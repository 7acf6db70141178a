/*
 * Stream encoder specialised to writing Resource values.
 */
package transform;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceEncoder<T> extends StreamEncoder<Resource<T>> {
}
