/*
 * Lists the two font styles, normal and italic, each carrying its upper-case name as the string
 * getValue returns.
 */
package com.huawei.snap.chat.ux.enums;

/**
 * 字体常规样式枚举类
 */

public enum CommonFontStyle {
    /**
     * normal
     */

    NORMAL("NORMAL"),

    /**
     * italic
     */

    ITALIC("ITALIC");

    /**
     * 枚举值
     */

    private final String value;

    CommonFontStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
