package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * A compile error of a test file: line and message.
 */
@Data
public class CompileError {
    /**
     * A primitive int, so an unset line reads as 0.
     */
    private int lineNum;

    private String message;
}
