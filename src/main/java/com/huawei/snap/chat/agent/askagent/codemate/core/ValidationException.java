/*
 * Checked exception carrying the message of a failed parameter validation; ToolBuilder.build
 * declares it.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * 工具参数校验失败
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
