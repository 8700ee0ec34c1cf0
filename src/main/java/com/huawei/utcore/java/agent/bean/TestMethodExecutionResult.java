/*
 * Holds the outcome of one test method as reported by the IntelliJ test runner and decides whether
 * that outcome counts as a failure. The static block reads two index constants from the runner's
 * Magnitude class by reflection, once per class load. error() checks the stored magnitude against
 * those constants, and errorMessage() builds a readable summary followed by the stack trace.
 */
package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ReflectionUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@Builder
@ToString
public class TestMethodExecutionResult {
    private static final String MAGNITUDE_CLASS = "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude";
    private static final Object FAILED_INDEX;
    private static final Object ERROR_INDEX;

    static {
        Object failed = null;
        Object error = null;
        try {
            failed = ReflectionUtil.getField(MAGNITUDE_CLASS, "FAILED_INDEX");
            error = ReflectionUtil.getField(MAGNITUDE_CLASS, "ERROR_INDEX");
        } catch (Exception e) {
            LogUtil.error("TestMethodExecutionResult error");
        }
        FAILED_INDEX = failed;
        ERROR_INDEX = error;
    }

    private String testMethodName;
    private Object magnitude;
    private String error;
    private String stacktrace;

    public boolean error() {
        // Compares by reference, so magnitude must be the very object the static block read, not
        // an equal copy.
        return magnitude == FAILED_INDEX || magnitude == ERROR_INDEX;
    }

    public String errorMessage() {
        // Enum magnitudes print by constant name; anything else, null included, goes through
        // String.valueOf, which turns null into "null".
        String magnitudeName = magnitude instanceof Enum ? ((Enum<?>) magnitude).name() : String.valueOf(magnitude);
        return String.format("Test %s %s: %s%n%s", testMethodName, magnitudeName, error, stacktrace);
    }
}
