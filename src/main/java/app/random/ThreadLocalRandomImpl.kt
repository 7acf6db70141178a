/*
 * Backs Kotlin's Random with the calling thread's ThreadLocalRandom, which is looked up afresh on
 * every call.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomImpl : kotlin.random.Random() {
    val impl: Random
        get() = ThreadLocalRandom.current()

    /**
     * Keeps the top bitCount bits of a random int; for example, 8 shifts right by 24. The mask is
     * all ones for a positive count and 0 when bitCount is 0, because ushr 32 would otherwise
     * shift by nothing.
     */
    override fun nextBits(bitCount: Int): Int =
            impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextDouble(until: Double): Double =
            ThreadLocalRandom.current().nextDouble(until)

    override fun nextInt(from: Int, until: Int): Int =
            ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong(until: Long): Long =
            ThreadLocalRandom.current().nextLong(until)

    override fun nextLong(from: Long, until: Long): Long =
            ThreadLocalRandom.current().nextLong(from, until)
}
