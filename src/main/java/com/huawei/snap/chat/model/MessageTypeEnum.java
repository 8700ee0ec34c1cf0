/*
 * Lists the message types for secure-code replacement, completion, full push and step navigation.
 * Each type has a wire code and a Chinese description, and UNKNOW covers unrecognized types.
 */
package com.huawei.snap.chat.model;

/**
 * 消息类型枚举
 */

public enum MessageTypeEnum {
    REPLACE("replace", "安全代码替换"),
    COMPLEMENT("complementation", "安全代码补全"),
    REPLACE_PUSH_ALL("replace_push_all", "全量推送替换数据"),
    REPLACE_NAVIGATION("replace_navigation", "获取步骤信息"),
    UNKNOW("unknow", "未知类型");

    /**
     * Codes do not match constant names; for example, COMPLEMENT has code complementation. Match
     * incoming values by code, not by name().
     */
    private String code;
    private String description;

    MessageTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
