/* Stand-in for the IntelliJ Platform's LineOffsetsUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.tools.util.text;

import java.util.ArrayList;
import java.util.List;

public final class LineOffsetsUtil {
    private LineOffsetsUtil() {
    }

    public static LineOffsets create(CharSequence text) {
        List<Integer> ends = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                ends.add(i);
            }
        }
        ends.add(text.length());
        int length = text.length();
        return new LineOffsets() {
            @Override
            public int getLineStart(int line) {
                return line == 0 ? 0 : ends.get(line - 1) + 1;
            }

            @Override
            public int getLineEnd(int line) {
                return ends.get(line);
            }

            @Override
            public int getLineCount() {
                return ends.size();
            }

            @Override
            public int getTextLength() {
                return length;
            }
        };
    }
}
