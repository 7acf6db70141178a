/*
 * Builds one debug log message from the current thread's stack trace, with a dashed separator line
 * followed by each frame on its own line.
 */
package com.elvalio.itelmobiledialer.util;

import logging.Logger;

public final class DebugUtils {

    public static void logStackTrace() {

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder().append("------------------------------------------------");
        builder.append("\n");
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            builder.append(stackTraceElement.toString());
            builder.append("\n");
        }
        Logger.debug(builder.toString());

    }
}
