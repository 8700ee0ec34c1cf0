package com.huawei.utcore.go.agent.exception;

/**
 * UT生成器异常
 */
public class UTGenException extends RuntimeException {
    /**
     * 构造函数
     *
     * @param message 异常信息
     */
    public UTGenException(String message) {
        // Unchecked, so callers need not declare it.
        super(message);
    }

    /**
     * 构造函数
     *
     * @param message 异常信息
     * @param cause 异常原因
     */
    public UTGenException(String message, Throwable cause) {
        // Keeps the cause so the original stack trace is reported with this message.
        super(message, cause);
    }

    /**
     * 构造函数
     *
     * @param cause 异常原因
     */
    public UTGenException(Throwable cause) {
        super(cause);
    }
}
