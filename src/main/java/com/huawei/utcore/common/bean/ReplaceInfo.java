/*
 * Describes one replacement over an offset range: the new text, whether to highlight it, and an
 * optional method name to add.
 */
package com.huawei.utcore.common.bean;

import lombok.Data;

/**
 * 标记预留开源函数替换信息
 *
 */
@Data
public class ReplaceInfo {

    private int startOffset;

    private int endOffset;

    // 替换为当前设置的断言风格或mock框架
    private String replaceText;

    // 是否背景高亮
    private boolean isHighlight;

    // 补充的方法名
    private String fixedFunctionName;

    /**
     * Delegates with a null fixedFunctionName, for replacements that add no method.
     */
    public ReplaceInfo(int startOffset, int endOffset, String replaceText, boolean isHighlight) {
        this(startOffset, endOffset, replaceText, isHighlight, null);
    }

    public ReplaceInfo(int startOffset, int endOffset, String replaceText,
                       boolean isHighlight, String fixedFunctionName) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.replaceText = replaceText;
        this.isHighlight = isHighlight;
        this.fixedFunctionName = fixedFunctionName;
    }
}
