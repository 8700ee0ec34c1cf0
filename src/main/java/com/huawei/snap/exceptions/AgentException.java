/*
 * Unchecked exception that carries an error code, an optional detail text and format arguments.
 * Its message is the detail when that is non-empty, and the code's own error message otherwise.
 */
package com.huawei.snap.exceptions;

import com.huawei.snap.constants.enums.ErrorCodeEnum;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class AgentException extends RuntimeException {
    private final ErrorCodeEnum errorCodeEnum;
    private final String detail;
    private final Object[] args;

    public AgentException(ErrorCodeEnum errorCodeEnum, String detail, Object... args) {
        // A null or empty detail falls back to errorCodeEnum.getErrorMsg(), so a null error code
        // with no detail throws NullPointerException here.
        super(StringUtils.isEmpty(detail) ? errorCodeEnum.getErrorMsg() : detail);
        this.errorCodeEnum = errorCodeEnum;
        this.detail = detail;
        this.args = args;
    }

    public AgentException(ErrorCodeEnum errorCodeEnum) {
        this(errorCodeEnum, "");
    }
    public AgentException(ErrorCodeEnum errorCodeEnum, Object... args) {
        this(errorCodeEnum, "", args);
    }
}
