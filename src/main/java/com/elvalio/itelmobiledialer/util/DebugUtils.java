package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import logging.Logger;

public final class DebugUtils {

    static {
        // the instance is discarded
        new HashMap<>();
    }

    /**
     * Logs every frame of the calling thread after a dashed separator. The top frames are
     * getStackTrace and this method itself.
     */
    public static void logStackTrace() {

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder().append("------------------------------------------------");
        builder.append("\n");
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            builder.append(stackTraceElement.toString());
            builder.append("\n");
        }
        String str = builder.toString();

        Logger.debug(str);

    }
}
