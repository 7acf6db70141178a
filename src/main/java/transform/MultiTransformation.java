/*
 * Chains several transformations into one, applying them in constructor order, recycling
 * intermediate results, and building its id from theirs.
 */
package transform;

import com.bumptech.glide.load.engine.Resource;

import java.util.Arrays;
import java.util.List;

public final class MultiTransformation<T> implements Transformation<T> {
    private String cachedId;
    private final List transformations;

    @SafeVarargs
    public MultiTransformation(Transformation<T>... transformationArr) {
        // An empty argument list is rejected; Arrays.asList keeps the given array as a fixed-size
        // view instead of copying it.
        if (transformationArr.length < 1) {
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformationArr);
    }

    @Override
    public final Resource<T> transform(Resource<T> resource, int i, int i2) {
        // Each step gets the previous step's output. Example with steps A and B: A turns the input
        // into r1, B turns r1 into r2; r1 is neither the input nor r2, so it is recycled, while
        // the input is left to the caller.
        Resource<T> resource2 = resource;
        for (Object transformation : this.transformations) {
            Resource<T> transform2 = ((Transformation) transformation).transform(resource2, i, i2);
            // Release intermediate results that are neither the input nor the new output.
            if (!(resource2 == null || resource2.equals(resource) || resource2.equals(transform2))) {
                resource2.recycle();
            }
            resource2 = transform2;
        }
        return resource2;
    }

    @Override
    public final String getId() {
        // Built once on the first call by concatenating member ids in order, e.g. ids a and b give
        // ab; later calls return the cached string.
        if (this.cachedId == null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Object id : this.transformations) {
                stringBuilder.append(((Transformation) id).getId());
            }
            this.cachedId = stringBuilder.toString();
        }
        return this.cachedId;
    }
}
