/*
 * Code modes, each paired with a lowercase wire string from getType that differs from the constant
 * name; for example, MULTI_LINES yields multi_line.
 */
package com.huawei.snap.code.completions.model;

public enum CodeModeEnum {
    // 多行代码补全
    MULTI_LINES("multi_line"),

    // 单行代码补全
    SINGLE_LINE("single_line"),

    // 代码重新生成
    REGENERATE_MODEL("regenerate");
    private final String type;

    CodeModeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
