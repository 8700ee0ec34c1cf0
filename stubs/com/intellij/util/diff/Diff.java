/*
 * Stand-in for the IntelliJ Platform's line Diff, which the core jar's document events refer to but lack. The changes
 * are computed by java-diff-utils.
 */
package com.intellij.util.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.Arrays;
import java.util.List;

public final class Diff {
    private Diff() {
    }

    public static String[] splitLines(CharSequence text) {
        return text.toString().split("\n", -1);
    }

    /** The changes turning before into after, as a chain in line order, or null when they are equal. */
    public static Change buildChanges(Object[] before, Object[] after) throws FilesTooBigForDiffException {
        // Never throws here, whatever the sizes; the platform's Diff throws
        // FilesTooBigForDiffException on very large inputs.
        List<AbstractDelta<Object>> deltas = DiffUtils.diff(Arrays.asList(before), Arrays.asList(after)).getDeltas();
        Change next = null;
        for (int i = deltas.size() - 1; i >= 0; i--) {
            AbstractDelta<Object> delta = deltas.get(i);
            next = new Change(delta.getSource().getPosition(), delta.getTarget().getPosition(),
                delta.getSource().size(), delta.getTarget().size(), next);
        }
        return next;
    }

    /** The line in after that a line in before became, or -1 when it was deleted. */
    public static int translateLine(Change change, int line) {
        int shift = 0;
        for (Change c = change; c != null; c = c.link) {
            if (line < c.line0) {
                break;
            }
            if (line < c.line0 + c.deleted) {
                return -1;
            }
            shift = c.line1 + c.inserted - (c.line0 + c.deleted);
        }
        return line + shift;
    }

    public static class Change {
        public final int line0;

        public final int line1;

        public final int deleted;

        public final int inserted;

        public Change link;

        public Change(int line0, int line1, int deleted, int inserted, Change old) {
            this.line0 = line0;
            this.line1 = line1;
            this.deleted = deleted;
            this.inserted = inserted;
            this.link = old;
        }
    }
}
