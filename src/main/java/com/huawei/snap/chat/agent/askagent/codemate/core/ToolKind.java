/*
 * Groups tools by kind; only EDIT and EXECUTE set the mutator flag that isMutator returns, and all
 * other kinds report false.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * 工具种类，策略引擎据此决定是否需要确认
 */
public enum ToolKind {
    READ(false),
    SEARCH(false),
    THINK(false),
    EDIT(true),
    EXECUTE(true),
    OTHER(false);

    /**
     * 是否会修改文件或执行命令
     */
    private final boolean mutator;

    ToolKind(boolean mutator) {
        this.mutator = mutator;
    }

    public boolean isMutator() {
        return mutator;
    }
}
