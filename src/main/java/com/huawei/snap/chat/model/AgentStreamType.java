/*
 * Names the kinds of chunk an agent stream can carry, each tied to a lowercase type string.
 */
package com.huawei.snap.chat.model;

/**
 * 智能体流式输出类型
 */
public enum AgentStreamType {
    /**
     * 智能体流式输出answer
     */
    ANSWER("answer"),

    /**
     * 智能体流式输出阶段信息
     */
    STAGE("stage"),

    /**
     * 智能体流式输出代码调试功能调用信息
     */
    FUNCTION_CALL("function_call"),

    /**
     * 智能体流式输出代码库理解信息
     */
    CODEBASE("codebase"),

    /**
     * 智能体流式输出文本
     */
    OUTPUT_TEXT("output_text");

    private final String type;

    AgentStreamType(String type) {
        this.type = type;
    }

    /**
     * Matches case-insensitively, so "ANSWER" and "answer" both give ANSWER; an unknown type
     * returns null rather than throwing, and a null argument also yields null because
     * equalsIgnoreCase returns false for null.
     */
    public static AgentStreamType fromType(String type) {
        for (AgentStreamType agentStreamType : AgentStreamType.values()) {
            if (agentStreamType.getType().equalsIgnoreCase(type)) {
                return agentStreamType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }
}
