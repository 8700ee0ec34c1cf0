/*
 * String labels for patch operations and for marking text as test code or target code.
 */
package com.huawei.utcore.java.agent.constant;

public interface LabelValue {
    String ADD = "add";

    String DELETE = "delete";

    String REPLACE = "replace";

    String TEST_CODE = "test_code";
    String TARGET_CODE = "target_code";
}
