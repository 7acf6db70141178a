/*
 * Int range builders: a half-open until that avoids underflow, and a step that keeps the
 * receiver's direction.
 */
package app.ranges

infix fun Int.until(to: Int): IntRange {
    // Here to - 1 would wrap round to Int.MAX_VALUE. Otherwise, 3 until 6 gives 3..5.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

infix fun IntRange.step(step: Int): IntProgression {
    if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}
