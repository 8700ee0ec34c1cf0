package com.huawei.snap.code.request;

import com.intellij.openapi.editor.Document;

/**
 * The line of the caret when a completion is asked for: its number, where it starts and ends, and its text before
 * and after the caret.
 */
public final class LineInfo {
    private final int lineNumber;

    private final int lineStartOffset;

    private final int lineEndOffset;

    private final String linePrefix;

    private final String lineSuffix;

    /**
     * An immutable snapshot; it does not follow later edits of the document.
     */
    private LineInfo(int lineNumber, int lineStartOffset, int lineEndOffset, String linePrefix, String lineSuffix) {
        this.lineNumber = lineNumber;
        this.lineStartOffset = lineStartOffset;
        this.lineEndOffset = lineEndOffset;
        this.linePrefix = linePrefix;
        this.lineSuffix = lineSuffix;
    }

    /**
     * The line of an offset of a document.
     *
     * @param document document
     * @param offset offset
     * @return the line
     */
    public static LineInfo create(Document document, int offset) {
        // Clamped to [0, length] so a stale offset does not make getLineNumber throw; offset 120
        // in a 100-char document reads at 100.
        int caret = Math.max(0, Math.min(offset, document.getTextLength()));
        int line = document.getLineNumber(caret);
        int start = document.getLineStartOffset(line);
        // The end offset excludes the line separator, so the suffix never ends with a newline.
        int end = document.getLineEndOffset(line);
        CharSequence text = document.getCharsSequence();
        // Prefix plus suffix is the whole line; in "foo(bar)" with the caret after "foo(", the
        // prefix is "foo(" and the suffix is "bar)".
        return new LineInfo(line, start, end, text.subSequence(start, caret).toString(),
            text.subSequence(caret, end).toString());
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getLineStartOffset() {
        return lineStartOffset;
    }

    public int getLineEndOffset() {
        return lineEndOffset;
    }

    public String getLinePrefix() {
        return linePrefix;
    }

    public String getLineSuffix() {
        return lineSuffix;
    }
}
