/*
 * Sends suppressed-exception recording either to the platform base class or to
 * Throwable.addSuppressed, depending on an SDK level read once through reflection.
 */
package app.compat

import app.platform.PlatformThrowableBase

internal open class ThrowableSuppressor : PlatformThrowableBase() {
    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdkInt = SdkIntHolder.sdkInt // may be null if this is a JVM
        if (sdkInt != null && sdkInt < 19) {
            super.addSuppressed(cause, exception)
        } else {
            cause.addSuppressed(exception)
        }
    }

    private object SdkIntHolder {
        /**
         * Evaluated once, on first access to the holder. A failed lookup, a non-Int value or a
         * level of 0 or below all give null.
         */
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
        } catch (exception: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
