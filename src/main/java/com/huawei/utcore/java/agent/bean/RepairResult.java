/*
 * Lombok-generated holder that pairs a test file's content with its compile result and a
 * task-process string.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Data;

@Data
public class RepairResult {
    private String taskProcess;

    private String testFileContent;

    private CompileResult compileResult;

}
