/*
 * Outcome of parameter validation, either valid or invalid with an error message; the constructor
 * is private, so results come only from the three factories.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.List;

/**
 * 工具参数校验结果
 */
public class ValidationResult {
    /**
     * Shared valid instance; its fields are final, so one object serves every valid result and its
     * error message stays null.
     */
    private static final ValidationResult VALID = new ValidationResult(true, null);

    private final boolean valid;

    private final String errorMessage;

    private ValidationResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public static ValidationResult valid() {
        return VALID;
    }

    public static ValidationResult error(String errorMessage) {
        return new ValidationResult(false, errorMessage);
    }

    /**
     * 多条错误合成一条，以 "; " 分隔
     *
     * @param errorMessages 错误列表
     * @return 校验结果
     */
    public static ValidationResult errors(List<String> errorMessages) {
        // For example ["a missing", "b empty"] becomes "a missing; b empty"; an empty list still
        // gives an invalid result, with an empty message.
        return new ValidationResult(false, String.join("; ", errorMessages));
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
