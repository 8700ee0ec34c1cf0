package com.huawei.codeelf.common.util;

import java.util.List;

/**
 * Error codes the service puts in error_code of its answers.
 */
public enum ErrorCode {
    /**
     * Codes are compared as exact strings through getCode; the constant's name is not the code.
     */
    SUCCESS("0000"),

    /**
     * Every code but SUCCESS carries the "ChatAgent." prefix, so a match needs the whole text with
     * the prefix.
     */
    TIMEOUT("ChatAgent.00001001"),

    REQUEST_CANCEL("ChatAgent.00001002"),

    SENSITIVE("ChatAgent.00001003"),

    SENSITIVE_WORDS_IS_BLOCKING("ChatAgent.00001004"),

    MODEL_TOKEN_LIMIT_EXCEEDED("ChatAgent.00001005"),

    REQUEST_FREQUENCY_LIMIT("ChatAgent.00001006"),

    IAM_TOKEN_DECRYPT_FAIL("ChatAgent.00001007"),

    PROJECT_CHECK_CANCEL("ChatAgent.00001008");

    /**
     * Codes meaning the sign-in token is no longer valid.
     */
    public static final List<String> TOKEN_INVALID_ERROR_CODE = List.of("DEV.00000003", "AUTH.3006", "AUTH.7002",
        "ChatAgent.00001009");

    /**
     * Codes meaning the request was throttled by flow control.
     */
    public static final List<String> STREAM_CONTROL_ERROR_CODE_LIST = List.of("ChatAgent.00001010",
        "ChatAgent.00001011");

    /**
     * Codes meaning the user is not on the white list.
     */
    public static final List<String> WHITE_LIST_ERROR_CODE = List.of("ChatAgent.00001012", "ChatAgent.00001013");

    private final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Whether the code reports sensitive content in the question or the answer.
     */
    public static boolean isSensitive(String code) {
        // equals is called on the constants' codes, so a null code gives false instead of
        // throwing.
        return SENSITIVE.code.equals(code) || SENSITIVE_WORDS_IS_BLOCKING.code.equals(code);
    }
}
