package com.huawei.snap.chat.agent.codeagent.tools.task;

/**
 * 子 agent 定义的来源
 */
public enum SubagentSource {
    /**
     * Where a sub agent definition comes from: the project or the user.
     */
    PROJECT,
    USER
}
