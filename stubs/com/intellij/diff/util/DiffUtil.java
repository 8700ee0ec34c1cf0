/* Stand-in for the IntelliJ Platform's DiffUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.util;

import com.intellij.diff.tools.util.text.LineOffsets;

import java.util.List;

public final class DiffUtil {
    private DiffUtil() {
    }

    /** The first text with the line ranges of the second text put in place of the given ranges (sorted by start1). */
    public static String applyModification(CharSequence text, LineOffsets lineOffsets, CharSequence otherText,
        LineOffsets otherLineOffsets, List<? extends Range> ranges) {
        StringBuilder result = new StringBuilder();
        boolean[] empty = {true};
        int lastLine = 0;
        for (Range range : ranges) {
            append(result, empty, linesContent(text, lineOffsets, lastLine, range.start1), range.start1 - lastLine);
            append(result, empty, linesContent(otherText, otherLineOffsets, range.start2, range.end2),
                range.end2 - range.start2);
            lastLine = range.end1;
        }
        append(result, empty, linesContent(text, lineOffsets, lastLine, lineOffsets.getLineCount()),
            lineOffsets.getLineCount() - lastLine);
        return result.toString();
    }

    private static CharSequence linesContent(CharSequence text, LineOffsets offsets, int start, int end) {
        if (start >= end) {
            return "";
        }
        return text.subSequence(offsets.getLineStart(start), offsets.getLineEnd(end - 1));
    }

    private static void append(StringBuilder result, boolean[] empty, CharSequence content, int lineCount) {
        if (lineCount <= 0) {
            return;
        }
        if (empty[0]) {
            empty[0] = false;
        } else {
            result.append('\n');
        }
        result.append(content);
    }
}
