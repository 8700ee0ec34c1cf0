package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Message carrying a code review to the chat page: its type and the review value.
 */
@Data
public class CodeReview {
    /**
     * type tells the chat page which message this value belongs to.
     */
    private String type;

    private CodeValue value;
}
