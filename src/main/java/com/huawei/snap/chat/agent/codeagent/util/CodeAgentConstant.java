/*
 * Holds the newline string shared by agent code; the class cannot be instantiated.
 */
package com.huawei.snap.chat.agent.codeagent.util;

/**
 * Code Agent 常量
 */
public final class CodeAgentConstant {
    /**
     * 换行符
     */
    public static final String NEW_LINE = "\n";

    private CodeAgentConstant() {
    }
}
