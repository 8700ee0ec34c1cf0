/*
 * Text alignment values that render both a prompt fragment and an ArkTS textAlign call. START is
 * treated as the default, and it produces empty strings from both toPrompt and toCode.
 */
package com.huawei.snap.chat.ux.enums;

import com.huawei.snap.chat.ux.common.PromptInterface;

import java.util.Objects;

/**
 * 富文本独有的属性
 * 其属性值textAlign对应ArkTs中的语句
 */

public enum TextContentAlign implements PromptInterface {
    START(0, "START", "TextAlign.Start"),

    END(1, "END", "TextAlign.End"),

    CENTER(2, "CENTER", "TextAlign.Center");

    private final Integer type;
    private final String name;
    private final String textAlign;

    TextContentAlign(Integer type, String typeName, String textAlign) {
        this.type = type;
        this.name = typeName;
        this.textAlign = textAlign;
    }

    @Override
    public String toPrompt() {
        if (isAvailable()) {
            // Appends the upper-case name after the fixed label.
            return "文本对齐方式:" + name;
        }
        return "";
    }

    @Override
    public String toCode() {
        if (isAvailable()) {
            return "textAlign(" + textAlign + ")";
        }
        return "";
    }

    /**
     * 属性值不在default值时才有意义
     *
     * @return 是否可用
     */
    @Override
    public boolean isAvailable() {
        // Compares type codes, so only END and CENTER are available; for example, CENTER.toCode()
        // yields textAlign(TextAlign.Center), while START.toCode() yields an empty string.
        return !Objects.equals(type, START.type);
    }

    public Integer getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTextAlign() {
        return textAlign;
    }
}
