/*
 * Checked exception that carries an optional trace ID and an error text. The two-argument
 * constructor reuses the message as that text, while the three-argument one keeps them separate.
 */
package com.huawei.snap.chat.exception;

import org.jetbrains.annotations.Nullable;

public class ChatException extends Exception {
    @Nullable
    private String traceId;
    private final String errorMsg;

    public ChatException(String traceId, String message) {
        super(message);
        this.errorMsg = message;
        this.traceId = traceId;
    }

    public ChatException(String traceId, String message, String errorMsg) {
        super(message);
        this.errorMsg = errorMsg;
        this.traceId = traceId;
    }

    @Nullable
    public String getTraceId() {
        return traceId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
