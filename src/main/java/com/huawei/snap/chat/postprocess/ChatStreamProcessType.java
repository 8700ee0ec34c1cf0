package com.huawei.snap.chat.postprocess;

/**
 * 对話輪次
 */
public enum ChatStreamProcessType {
    /**
     * 正常对话
     */
    NORMAL_CHAT_PROCESS,

    /**
     * UT 一轮处理
     */
    UT_POST_PROCESS,

    /**
     * UT 二轮处理
     */
    BATCH_UT_PROCESS,

    /**
     * workspace keyword extract
     */
    WORKSPACE_KEYWORD_EXTRACT_PROCESS,

    /**
     * workspace chat using keyword user input
     */
    WORKSPACE_CHAT_PROCESS,

    /**
     * workspace project tree
     */
    WORKSPACE_PROJECT_TREE_PROCESS,

    /**
     * 工程代码生成
     */
    WORKSPACE_PROJECT_CODE_PROCESS,

    /**
     * 复杂问答场景
     */
    COMPLEX_AGENT_PROCESS,

    /**
     * codebase关联一轮
     */
    CODEBASE_FIRST_MESSAGE,

    /**
     * codebase对话二轮
     */
    CODEBASE_SECOND_MESSAGE,
}
