package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Compile status of a test method: 1 when none of its lines has an error, else 0.
 */
@Data
@AllArgsConstructor
public class TestCaseStatus {
    private String methodName;

    /**
     * Only 1 or 0: 1 means no line of the method has an error.
     */
    private int status;
}
