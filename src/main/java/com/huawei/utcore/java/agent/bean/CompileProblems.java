package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * One problem the IDE highlighter reports in a file: its lines (1-based), the text of its first
 * line and the message.
 */
@Data
public class CompileProblems {
    /**
     * Primitive ints: an unset line reads 0, which is never a valid 1-based line.
     */
    private int startLine;

    private int endLine;

    private String codeLine;

    private String description;
}
