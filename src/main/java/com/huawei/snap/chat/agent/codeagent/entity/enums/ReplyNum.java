/*
 * Lists the three reply choices, each mapped to the wire string once, reject or always.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

/**
 * 回复选项枚举
 */
public enum ReplyNum {
    //本次
    proceed_once("once"),
    //取消
    cancel("reject"),
    //始终
    proceed_always("always");

    /**
     * Matches case-sensitively against getValue, not the constant name, so reject passes and
     * cancel fails; null returns false.
     */
    public static boolean containsValue(String targetValue) {
        if (targetValue == null) {
            return false;
        }
        for (ReplyNum num : values()) {
            if (targetValue.equals(num.getValue())) {
                return true;
            }
        }
        return false;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    ReplyNum(String text) {
        this.value = text;
    }
}
