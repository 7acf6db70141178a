package functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function, such as a suspend lambda with no receiver.
 */
public interface UnaryFunction<P1, R> extends Function1<P1, R> {
}
