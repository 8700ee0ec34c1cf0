package com.huawei.utcore.java.agent.tool;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One repair step of the model's fix: replace, add or delete (see FixEnum) the lines from startLine
 * to endLine (1-based) with content.
 */
@Data
@AllArgsConstructor
public class RepairAction {
    /**
     * The constructor order is startLine, endLine, content, action.
     */
    private int startLine;

    private int endLine;

    private String content;

    private String action;
}
