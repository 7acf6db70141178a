package support;

import kotlinx.coroutines.internal.e_2;
import kotlinx.coroutines.internal.w_2;

public final class SegmentHelper {
    /**
     * Casts obj to w_2 unless it is the sentinel returned by e_2.a(), in which case it throws.
     */
    public static final w_2 requireSegment(Object obj) {
        if (obj != e_2.a()) {
            return (w_2) obj;
        }
        throw new IllegalStateException("Does not contain segment".toString());
    }
}
