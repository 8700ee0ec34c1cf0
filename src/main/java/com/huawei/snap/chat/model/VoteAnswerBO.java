/*
 * Accumulates line counts between reports. The update methods add deltas, updateTypingLines
 * derives the hand-typed share, isCodeLinesEmpty tells whether there is anything to report, and
 * resetCodeLines zeroes every counter. The adds do not refresh typingLines, so updateTypingLines
 * must run after the last update and before typingLines is read.
 */
package com.huawei.snap.chat.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 开发行为统计：两次上报之间累计的代码行数，上报后清零
 */
@Getter
@Setter
public class VoteAnswerBO {
    private String rating;

    private boolean scheduled;

    private long totalAddedLines;

    private long totalDeletedLines;

    private long totalModifiedLines;

    private long totalModifiedCharacters;

    private long totalModifiedCount;

    private long acceptedLinesFromChat;

    private long pastedLinesFromExternal;

    private long acceptedLinesFromEditor;

    private long acceptedLinesFromInlineChat;

    /**
     * 手动输入的行数：新增行中不属于任何采纳或粘贴来源的部分
     */
    private long typingLines;

    /**
     * 累加各类行数
     */
    public void updateCodeLines(long addedLines, long deletedLines, long modifiedLines, long linesFromChat,
        long linesFromExternal, long linesFromEditor) {
        // Each argument is added as a delta, so callers pass the change since their last call, not
        // a running total. totalModifiedCharacters and totalModifiedCount are left unchanged here.
        this.totalAddedLines += addedLines;
        this.totalDeletedLines += deletedLines;
        this.totalModifiedLines += modifiedLines;
        this.acceptedLinesFromChat += linesFromChat;
        this.pastedLinesFromExternal += linesFromExternal;
        this.acceptedLinesFromEditor += linesFromEditor;
    }

    /**
     * 累加行内对话采纳的行数
     */
    public void updateInlineChatCodeLines(long linesFromInlineChat) {
        this.acceptedLinesFromInlineChat += linesFromInlineChat;
    }

    /**
     * 由新增行数减去各来源的行数得出手动输入的行数
     */
    public void updateTypingLines() {
        long fromSources = acceptedLinesFromChat + pastedLinesFromExternal + acceptedLinesFromEditor
            + acceptedLinesFromInlineChat;
        // The result is clamped at zero because the source counts can be larger than the added
        // lines. For example, 50 added with 30 from chat and 10 pasted gives 10 typed, while 20
        // added with 30 from chat gives 0 rather than -10.
        this.typingLines = Math.max(0, totalAddedLines - fromSources);
    }

    /**
     * 是否没有任何行数变化
     */
    public boolean isCodeLinesEmpty() {
        // Looks only at the three totals, so nonzero source, character or count fields alone still
        // count as empty.
        return totalAddedLines == 0 && totalDeletedLines == 0 && totalModifiedLines == 0;
    }

    /**
     * 清零所有计数
     */
    public void resetCodeLines() {
        this.totalAddedLines = 0;
        this.totalDeletedLines = 0;
        this.totalModifiedLines = 0;
        this.totalModifiedCharacters = 0;
        this.totalModifiedCount = 0;
        this.acceptedLinesFromChat = 0;
        this.pastedLinesFromExternal = 0;
        this.acceptedLinesFromEditor = 0;
        this.acceptedLinesFromInlineChat = 0;
        this.typingLines = 0;
    }
}
