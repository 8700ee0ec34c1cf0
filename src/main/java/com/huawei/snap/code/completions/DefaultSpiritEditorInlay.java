/*
 * Holds the data for one completion inlay: its display type, the editor offset where it starts,
 * its text lines, a whitespace count and whether mid-line checks apply. EditorInlayUtil builds one
 * of these per InlayMessage. It takes the offset from the message index, uses a whitespace count
 * of 0 and reads the mid-line flag from the request's proactive-trigger state.
 */
package com.huawei.snap.code.completions;

import java.util.List;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class DefaultSpiritEditorInlay implements SpiritEditorInlay {
    @NotNull
    private final PromptCompletionType type;
    private final int editorOffset;
    @NotNull
    private final List<String> completionLines;
    private final int whiteSpaceCount;
    private final boolean checkMidLine;

    /**
     * 构造方法
     *
     * @param type             类型
     * @param editorOffset     编辑器偏移量
     * @param completionLines  代码补全的行列表
     * @param whiteSpaceCount  空白字符计数
     * @param checkMidLine     是否检查中间行
     */
    public DefaultSpiritEditorInlay(
            @NotNull PromptCompletionType type,
            int editorOffset,
            @NotNull List<String> completionLines,
            int whiteSpaceCount,
            boolean checkMidLine) {
        this.type = type;
        this.editorOffset = editorOffset;
        // The list is stored as given, so getLines and getCompletionLines return this same
        // instance. A change made through one shows through the other.
        this.completionLines = completionLines;
        this.whiteSpaceCount = whiteSpaceCount;
        this.checkMidLine = checkMidLine;
    }

    /**
     * 获取补全元素的类型
     *
     * @return 补全元素的类型
     */
    @Override
    @NotNull
    public PromptCompletionType getType() {
        return type;
    }

    /**
     * 获取行列表
     *
     * @return 行列表
     */
    @Override
    @NotNull
    public List<String> getLines() {
        return completionLines;
    }

    /**
     * 获取编辑器偏移量
     *
     * @return 编辑器偏移量
     */
    @Override
    public int getEditorOffset() {
        return editorOffset;
    }

    /**
     * 获取白空字符数
     *
     * @return 白空字符数
     */
    @Override
    public int getWhiteSpaceCount() {
        return whiteSpaceCount;
    }

    /**
     * 获取是否行中检测
     *
     * @return 是否行中检测
     */
    @Override
    public boolean getCheckMidLine() {
        return checkMidLine;
    }

    /**
     * 获取补全行列表
     *
     * @return 补全行列表
     */
    @NotNull
    public List<String> getCompletionLines() {
        return completionLines;
    }
}
