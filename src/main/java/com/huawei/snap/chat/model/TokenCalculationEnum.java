/*
 * Lists the kinds of input whose tokens are counted, each with a label from getName().
 */
package com.huawei.snap.chat.model;

/**
 * Token计算规则枚举
 */
public enum TokenCalculationEnum {
    TEXT("输入框文本"),
    GLOBAL_CONTEXTS("全局引用上下文"),
    RULERS_CONTEXTS("rulers规则引用格式");

    private String name;

    TokenCalculationEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
