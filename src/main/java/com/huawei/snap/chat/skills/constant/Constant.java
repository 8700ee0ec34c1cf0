package com.huawei.snap.chat.skills.constant;

/**
 * 通用常量
 *
 */
public interface Constant {
    /**
     * 常量 1
     **/
    int NUM_ONE = 1;

    /**
     * 常量 100
     **/
    int NUM_ONE_HUNDRED = 100;

    /**
     * SKILL MD 文件名称
     **/
    String SKILL_MD = "SKILL.md";

    /**
     * Marker string kept alongside the skill constants; nothing shown here assigns it a meaning.
     */
    String INVALID_SKILL_NAME_FLAG = "--";
}
