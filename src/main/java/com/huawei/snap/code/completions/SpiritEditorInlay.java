package com.huawei.snap.code.completions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One piece of a completion to show in the editor: its kind, where it goes and its lines.
 */
public interface SpiritEditorInlay {
    /**
     * Kind of the piece (inline text after the caret, or a block of lines below it).
     *
     * @return the kind
     */
    @NotNull
    PromptCompletionType getType();

    /**
     * Lines of the piece.
     *
     * @return the lines
     */
    @NotNull
    List<String> getLines();

    /**
     * Editor offset the piece is shown at.
     *
     * @return the offset
     */
    int getEditorOffset();

    /**
     * White space the piece starts with.
     *
     * @return number of white space characters
     */
    int getWhiteSpaceCount();

    /**
     * Whether the piece was asked for in the middle of a line.
     *
     * @return true when it was
     */
    boolean getCheckMidLine();
}
