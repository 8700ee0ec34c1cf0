/*
 * Unchecked exception with the same two constructors as BigModelAPIException but extending
 * RuntimeException directly, so catching one of the two types never catches the other.
 */
package com.huawei.snap.code.completions.exception;

import org.jetbrains.annotations.NotNull;

public class BigModelAPITimeOutException extends RuntimeException {
    private static final long serialVersionUID = 5638794533723628071L;

    public BigModelAPITimeOutException(@NotNull String msg) {
        super(msg);
    }

    public BigModelAPITimeOutException(@NotNull String msg, @NotNull Throwable cause) {
        super(msg, cause);
    }
}
