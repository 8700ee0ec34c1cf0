/*
 * Lists two ways of generating test code, each tied to a display string, and maps such a string
 * back to its constant, falling back to TEMPLATE_BASIC for any unknown value.
 */
package com.huawei.utcore.java.codegen;

/**
 * 生成code的方式
 */
public enum GenerateStrategyEnum {
    /**
     * 模版：测试代码生成
     */
    TEMPLATE_BASIC("Template:Basic"),
    /**
     * 模版：空方法
     */
    TEMPLATE_EMPTY_METHOD("Template:Empty Method");

    private String value;

    GenerateStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes the value on the shared enum constant, so from then on getInstanceByValue matches
     * the new string for every caller.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Uses exact, case-sensitive equals on each value. A null or unmatched string, such as
     * "Template:basic", returns TEMPLATE_BASIC.
     */
    public static GenerateStrategyEnum getInstanceByValue(String value) {
        for (GenerateStrategyEnum generateStrategyEnum : values()) {
            if (generateStrategyEnum.getValue().equals(value)) {
                return generateStrategyEnum;
            }
        }
        return GenerateStrategyEnum.TEMPLATE_BASIC;
    }
}
