/*
 * Stand-in for the code agent tool library's validation result (com.huaweicloud.devspore.tools.core), which no
 * registry serves.
 */
package com.huaweicloud.devspore.tools.core;

public final class ValidationResult {
    private final boolean valid;

    private final String message;

    private final int code;

    private ValidationResult(boolean valid, String message, int code) {
        this.valid = valid;
        this.message = message;
        this.code = code;
    }

    public static ValidationResult success() {
        return new ValidationResult(true, "", 0);
    }

    public static ValidationResult failure(String message, int code) {
        return new ValidationResult(false, message, code);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
