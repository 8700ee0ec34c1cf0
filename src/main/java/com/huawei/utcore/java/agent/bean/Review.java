package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * One review item of a test file, read from a review block of the model's answer.
 */
@Data
public class Review {
    /**
     * The line number is kept as text, as it is read from the answer.
     */
    private String lineNum;

    private String severity;

    private String category;

    private String comments;
}
