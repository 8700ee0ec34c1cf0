package com.huawei.extension.utils;

import com.intellij.openapi.diagnostic.Logger;

/**
 * Log of the extension mode: every message goes to the IDE log under one category.
 */
public final class Log {
    /**
     * Every message, from every class of the extension mode, is filed under this one category.
     */
    private static final Logger LOGGER = Logger.getInstance("PromptMaster");

    private Log() {
    }

    /**
     * Logs a message.
     *
     * @param msg message
     */
    public static void info(String msg) {
        // Everything is logged at info level, errors with a cause included, so nothing is raised
        // to the IDE's error report.
        LOGGER.info(msg);
    }

    /**
     * Logs a message with the error that caused it.
     *
     * @param msg message
     * @param throwable cause
     */
    public static void info(String msg, Throwable throwable) {
        LOGGER.info(msg, throwable);
    }
}
