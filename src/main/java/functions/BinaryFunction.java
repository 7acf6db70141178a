package functions;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument function, such as a suspend lambda with a receiver.
 */
public interface BinaryFunction<P1, P2, R> extends Function2<P1, P2, R> {
}
