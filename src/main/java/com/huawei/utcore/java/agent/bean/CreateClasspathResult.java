package com.huawei.utcore.java.agent.bean;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of building the class path of a module: code 0 on success, a message on failure.
 */
@Data
public class CreateClasspathResult {
    private int code;

    private String message;

    /**
     * Starts empty rather than null, so callers can add directly.
     */
    private List<String> classpath = new ArrayList<>();
}
