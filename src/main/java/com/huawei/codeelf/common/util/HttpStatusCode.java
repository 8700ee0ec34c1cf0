/*
 * Gives the HTTP status numbers the plug-in checks a name, and getCode returns each constant's
 * number.
 */
package com.huawei.codeelf.common.util;

/**
 * HTTP status codes the plug-in tells apart.
 */
public enum HttpStatusCode {
    SUCCESS(200),

    /**
     * checkResponseCode treats codes from 200 up to, but not including, this one as a success.
     */
    MULTIPLE_CHOICES(300),

    NOT_WHITELIST(401),

    ACCESS_DENIED(403),

    LIMITED_MODEL(423),

    LIMITED_REQUEST(429),

    REQUEST_CANCEL(499),

    INTERNAL_SERVER_ERROR(500);

    private final int code;

    HttpStatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
