package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Result of writing a test class file: code 0 on success, a message on failure.
 */
@Data
public class CreateFileResult {
    /**
     * Defaults to 0, which reads as success until it is set.
     */
    private int code;

    private String message;

    private String fileName;

    private String className;

    private String testDirectory;

    private String filePath;
}
