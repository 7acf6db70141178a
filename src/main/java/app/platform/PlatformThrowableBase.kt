package app.platform

/**
 * Fallback for platforms whose Throwable has no addSuppressed: the exception is not recorded.
 */
internal open class PlatformThrowableBase {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
    }
}
