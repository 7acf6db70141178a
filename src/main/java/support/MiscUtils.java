package support;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import motion.PositionListener;

public class MiscUtils {

    /**
     * Intercepts {@code continuation} and resumes it with {@link Unit}; if that fails,
     * {@code completion} is resumed with the exception, which is then rethrown.
     */
    public static final void resumeSafely(Continuation continuation,
                                          Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
            return;
        } catch (Throwable e) {
            resumeWithException(e, completion);
            // Never reached: resumeWithException always throws; this only satisfies the compiler.
            throw null;
        }
    }

    /**
     * Creates a coroutine from {@code block}, intercepts and starts it; if that fails,
     * {@code completion} is resumed with the exception, which is then rethrown.
     */
    public static final void startCoroutine(Function1 block, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
            return;
        } catch (Throwable e) {
            resumeWithException(e, completion);
            throw null;
        }
    }

    /**
     * Creates a coroutine from {@code block} with the given {@code receiver}, intercepts and
     * starts it with {@code onCancellation}; if that fails, {@code completion} is resumed with the exception,
     * which is then rethrown.
     */
    public static final void startCoroutineCancellable(Function2 block,
                                                       Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
            return;
        } catch (Throwable e) {
            resumeWithException(e, completion);
            throw null;
        }
    }

    /**
     * Completes the continuation with the failure first, then rethrows the same exception to the
     * caller.
     */
    private static final void resumeWithException(Throwable exception, Continuation completion) {
        try {
            completion.resumeWith(ResultKt.createFailure(exception));
            throw exception;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public void onMotionPosition(float progress, float position, PositionListener listener){
        throw null;
    }

    /**
     * True only when every bit of source is set in the event's source.
     */
    public static boolean isFromSource(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }

    /**
     * Adds a no-op animator lasting as long as the latest item ends, so the set runs at least that
     * long; e.g. items ending at 300 and 500 ms give a 500 ms timing animator. Mutates items by
     * inserting at index 0.
     */
    public static void playTogetherAfterLongest(AnimatorSet set, ArrayList<Animator>
            items) {
        int size = items.size();
        long maxDuration = 0L;
        for (int i = 0; i < size; i++) {
            Animator anim = items.get(i);
            maxDuration = Math.max(maxDuration, anim.getStartDelay() + anim.getDuration());
        }
        ValueAnimator timingAnim = ValueAnimator.ofInt(0, 0);
        timingAnim.setDuration(maxDuration);
        items.add(0, timingAnim);
        set.playTogether(items);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
