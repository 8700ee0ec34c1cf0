/* Stand-in for the IntelliJ Platform's ComparisonManager (not in the kotlin-compiler jar): only the members the plug-in calls; hands on to java-diff-utils. */
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;
import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.tools.util.text.LineOffsetsUtil;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

/** Compares texts line by line. */
public class ComparisonManager {
    /**
     * A fixed singleton, whereas the platform's ComparisonManager is abstract and its instance
     * comes from the application's services.
     */
    private static final ComparisonManager INSTANCE = new ComparisonManager();

    public static ComparisonManager getInstance() {
        return INSTANCE;
    }

    /**
     * The progress indicator is ignored, so a long comparison cannot be cancelled through it,
     * unlike the platform, which checks it.
     */
    public List<LineFragment> compareLines(CharSequence text1, CharSequence text2, ComparisonPolicy policy,
        ProgressIndicator indicator) {
        LineOffsets offsets1 = LineOffsetsUtil.create(text1);
        LineOffsets offsets2 = LineOffsetsUtil.create(text2);
        UnaryOperator<String> key = switch (policy) {
            case IGNORE_WHITESPACES -> s -> s.replaceAll("\\s+", "");
            case TRIM_WHITESPACES -> String::trim;
            default -> s -> s;
        };
        List<String> lines1 = Arrays.asList(text1.toString().split("\n", -1));
        List<String> lines2 = Arrays.asList(text2.toString().split("\n", -1));
        List<LineFragment> fragments = new ArrayList<>();
        for (AbstractDelta<String> delta : DiffUtils.diff(lines1, lines2,
            (a, b) -> key.apply(a).equals(key.apply(b))).getDeltas()) {
            int start1 = delta.getSource().getPosition();
            int end1 = start1 + delta.getSource().size();
            int start2 = delta.getTarget().getPosition();
            int end2 = start2 + delta.getTarget().size();
            int[] range1 = offsets(offsets1, start1, end1);
            int[] range2 = offsets(offsets2, start2, end2);
            fragments.add(new LineFragmentImpl(start1, end1, start2, end2, range1[0], range1[1], range2[0],
                range2[1]));
        }
        return fragments;
    }

    private static int[] offsets(LineOffsets offsets, int start, int end) {
        if (start == end) {
            int offset = start < offsets.getLineCount() ? offsets.getLineStart(start) : offsets.getTextLength();
            return new int[] {offset, offset};
        }
        // a fragment's text ends with its last line's line break (the last line of the text has none)
        int lineBreak = end < offsets.getLineCount() ? 1 : 0;
        return new int[] {offsets.getLineStart(start), offsets.getLineEnd(end - 1) + lineBreak};
    }
}
