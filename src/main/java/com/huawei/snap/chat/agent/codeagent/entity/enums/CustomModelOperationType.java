/*
 * Lists the five operations on a custom model; each constant carries the string that getValue
 * returns, such as getAll for GET_ALL.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

/**
 * 自定义模型操作类型枚举
 */
public enum CustomModelOperationType {
    CREATE("create"),
    DELETE("delete"),
    GET("get"),
    UPDATE("update"),
    GET_ALL("getAll");

    private final String value;

    CustomModelOperationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
