package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A test method of a test file with its line range (1-based, inclusive).
 */
@Data
@AllArgsConstructor
public class TestCase {
    private String methodName;

    /**
     * The constructor order is methodName, startLine, endLine; lines are 1-based and inclusive.
     */
    private int startLine;

    private int endLine;
}
