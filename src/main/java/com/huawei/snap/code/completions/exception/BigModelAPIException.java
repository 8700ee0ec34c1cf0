/*
 * Unchecked exception, so callers need not declare it; it offers a message-only constructor and
 * one that also keeps the underlying cause.
 */
package com.huawei.snap.code.completions.exception;

import org.jetbrains.annotations.NotNull;

public class BigModelAPIException extends RuntimeException {
    private static final long serialVersionUID = 7438255714694047836L;

    public BigModelAPIException(@NotNull String msg) {
        super(msg);
    }

    public BigModelAPIException(@NotNull String msg, @NotNull Throwable cause) {
        super(msg, cause);
    }
}
