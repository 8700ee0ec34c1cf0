/*
 * Stand-in for the requirements-to-code service client's exception (com.huawei.gts.common.gcodeexecption), which no
 * registry serves: an error with the service's HTTP status.
 */
package com.huawei.gts.common.gcodeexecption;

public class GCodeException extends Exception {
    private final int code;

    public GCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The service answered 401: the user has to sign in again; the message is the answer to show. */
    public static GCodeException http401(String message) {
        return new GCodeException(401, message);
    }

    public int getCode() {
        return code;
    }
}
