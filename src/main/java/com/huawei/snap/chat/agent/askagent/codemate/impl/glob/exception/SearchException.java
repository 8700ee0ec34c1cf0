/*
 * Pairs a ToolErrorType with the technical message and builds a Chinese user-facing message from
 * that type once, in the constructor. The two-argument constructor delegates to the three-argument
 * one with a null cause, so userMessage is always set from the values given at construction.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.exception;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;

/**
 * File search related exceptions
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 267482138286888317L;

    private final ToolErrorType errorType;

    private final String userMessage;

    public SearchException(ToolErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
        // formatUserMessage switches on errorType, so a null type throws NullPointerException here
        // and no exception object is produced.
        this.userMessage = formatUserMessage(errorType, message);
    }

    public SearchException(ToolErrorType errorType, String message) {
        this(errorType, message, null);
    }

    public ToolErrorType getErrorType() {
        return errorType;
    }

    public String getUserMessage() {
        return userMessage;
    }

    /**
     * Format user-friendly error message
     */
    private String formatUserMessage(ToolErrorType type, String message) {
        // Some types drop the message entirely, such as EXECUTION_CANCELLED and RIPGREP_NOT_FOUND.
        // Any type not listed returns the message unchanged.
        switch (type) {
            case RIPGREP_NOT_FOUND:
                return "ripgrep 未找到。请确保已安装 ripgrep 并在系统 PATH 中可用。";

            case PATH_NOT_IN_WORKSPACE:
                return "路径不在工作区内：" + message;

            case PATH_NOT_FOUND:
                return "路径不存在：" + message;

            case PATH_NOT_DIRECTORY:
                return "路径不是目录：" + message;

            case EXECUTION_CANCELLED:
                return "操作已取消";

            case INVALID_REGEX:
                return "无效的正则表达式：" + message;

            default:
                return message;
        }
    }
}
