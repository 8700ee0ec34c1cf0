/*
 * Pairs each chat action with two strings: a command id used on the chat side and an action id.
 * STORY_TO_CODE_ACT takes its action id from ActionIdEnum rather than a literal. The enum only
 * stores and returns these strings and has no lookup from an id back to a constant, so resolving
 * an id means scanning values().
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.model.ActionIdEnum;

/**
 * 行为类型
 */
public enum ActionType {
    /**
     * 聊天框生成UT
     */
    UT_GENERATION(
            "ut-generate",
            "code.chat.generateut"
    ),

    /**
     * 聊天框生成Harmony UT
     */
    HARMONY_UT_GENERATION(
        "ut-generate-harmony",
        "code.chat.generateharmonyut"
    ),

    /**
     * 生成Harmony xts测试用例
     */
    XTS_GENERATION(
        "xts-generate",
        "code.chat.generateXTS"
    ),

    /**
     * 解释代码
     */
    CODE_EXPLAIN(
            "code-explain",
            "code.chat.explaincode"
    ),

    /**
     * 代码调试
     */
    CODE_DEBUG(
            "code-debug",
            "code.chat.debugcode"
    ),

    /**
     * 添加注释
     */
    CODE_COMMENT(
            "code-comment",
            "code.chat.addComment"
    ),

    /**
     * 技术方案设计
     */
    CODE_TECHNOLOGY(
            "codeTechnology",
            "code.chat.technology"
    ),

    /**
     * 优化代码
     */
    CODE_OPTIMIZE(
            "code-optimize",
            "code.chat.optimize"
    ),

    /**
     * 代码转换
     */
    CODE_TRANSLATION(
            "code-translation",
            "code.chat.TranslateCodeAction"
    ),

    /**
     * 故事转代码
     */
    STORY_TO_CODE_ACT("act", ActionIdEnum.STORY_TO_CODE_ACT.getType()),

    /**
     * 总结会话
     */
    CODE_SUMMARIZE("613c240060a945299ece0aa6623d2883", "code.summarize"),

    /**
     * 智能初始化
     */
    INIT("613c240060a945299ece0aa6623d2884", "code.init");

    /**
     * Command ids vary in form: most are hyphenated names, "codeTechnology" is camel case, "act"
     * is short, and the last two are 32-character hex strings that differ only in their final
     * digit, so comparisons must match the whole string.
     */
    private final String commandId;
    /**
     * Every literal action id is a dotted key beginning with "code."; STORY_TO_CODE_ACT holds
     * whatever ActionIdEnum.getType returns when this enum is initialized.
     */
    private final String actionId;

    ActionType(String commandId, String actionId) {
        this.commandId = commandId;
        this.actionId = actionId;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getActionId() {
        return actionId;
    }
}
