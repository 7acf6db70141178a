package logging;

import android.util.Log;

/**
 * The app's one logger. Messages with arguments are formatted with String.format, as the callers
 * write them, e.g. Logger.e("iso: %s", iso).
 */
public final class Logger {
    private static final String TAG = "MobileDialer";

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(message);
        }
        return String.format(message, args);
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void trace(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void debugFormat(String message, Object... args) {
        debug(message, args);
    }

    public static void log(String message, Object... args) {
        debug(message, args);
    }

    public static void logf(String message, Object... args) {
        debug(message, args);
    }

    public static void f(String message, Object... args) {
        debug(message, args);
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        info(message, args);
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        error(message, args);
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logException(Exception e) {
        error(e);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void d(Throwable t, String message) {
        Log.d(TAG, message, t);
    }

    public static void exception(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    public static void warning(Throwable t, String message) {
        Log.w(TAG, message, t);
    }
}
