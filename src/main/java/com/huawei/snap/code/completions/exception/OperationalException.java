/*
 * Another unchecked exception extending RuntimeException directly, with message-only and
 * message-plus-cause constructors; apart from RuntimeException it shares no supertype with the two
 * API exceptions.
 */
package com.huawei.snap.code.completions.exception;

import org.jetbrains.annotations.NotNull;

public class OperationalException extends RuntimeException {

    private static final long serialVersionUID = -4264162471146273880L;

    public OperationalException(@NotNull String msg) {
        super(msg);
    }

    public OperationalException(@NotNull String msg, @NotNull Throwable cause) {
        super(msg, cause);
    }
}
