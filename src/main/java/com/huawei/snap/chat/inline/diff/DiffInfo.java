/*
 * Turns two versions of a text into a list of changed line blocks, each tagged as added, deleted
 * or updated, for highlighting in the editor. getDiff runs the platform line comparison and wraps
 * each fragment that has text in an entry holding the old text, the new text, the text to show and
 * the fragment; colorKey then maps the tag to a diff color. Equality and hashing use the two
 * texts, the tag and the fragment's line range, so entries built from identical comparisons match.
 */
package com.huawei.snap.chat.inline.diff;

import com.intellij.diff.comparison.ComparisonManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.diff.DiffColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.progress.DumbProgressIndicator;

import java.util.List;
import java.util.Objects;

public class DiffInfo {
    /**
     * Text to display: the new text of the block, or the old text when the block was removed.
     */
    private String line;
    private String left;
    private String right;
    private ChangeType changeType;
    private LineFragment lineFragment;

    /**
     * Compares line by line with whitespace ignored and with no cancellation support. Example:
     * "a\nb" against "a\nc" yields one UPDATED entry with left "b", right "c" and line "c";
     * UNMODIFIED is never produced here.
     */
    public static List<DiffInfo> getDiff(String initialText, String newText) {
        List<LineFragment> lineFragments = ComparisonManager.getInstance().compareLines(
                initialText,
                newText,
                ComparisonPolicy.IGNORE_WHITESPACES,
                DumbProgressIndicator.INSTANCE);
        DiffInfo[] array = lineFragments.stream().map(lineFragment -> {
            String left = initialText.substring(lineFragment.getStartOffset1(), lineFragment.getEndOffset1());
            String right = newText.substring(lineFragment.getStartOffset2(), lineFragment.getEndOffset2());
            // A fragment with both sides empty carries no text, so it is dropped by the null
            // filter below, which List.of needs because it rejects null elements.
            if (left.isEmpty() && right.isEmpty()) {
                return null;
            }
            ChangeType type;
            if (left.isEmpty()) {
                type = ChangeType.ADDED;
            } else if (right.isEmpty()) {
                type = ChangeType.DELETED;
            } else {
                type = ChangeType.UPDATED;
            }
            // Removed blocks show their old text, and every other block shows its new text.
            return new DiffInfo(right.isEmpty() ? left : right, left, right, type, lineFragment);
        }).filter(Objects::nonNull).toArray(DiffInfo[]::new);
        return List.of(array);
    }

    @Override
    public String toString() {
        return "DiffInfo{"
                + "line='" + line + '\''
                + ", changeType=" + changeType
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DiffInfo diffInfo = (DiffInfo) o;
        // Compares the fragment's line numbers rather than its character offsets, and ignores
        // line.
        return Objects.equals(left, diffInfo.left)
                && Objects.equals(right, diffInfo.right)
                && changeType == diffInfo.changeType
                && lineFragment.getStartLine1() == diffInfo.getLineFragment().getStartLine1()
                && lineFragment.getStartLine2() == diffInfo.getLineFragment().getStartLine2()
                && lineFragment.getEndLine1() == diffInfo.getLineFragment().getEndLine1()
                && lineFragment.getEndLine2() == diffInfo.getLineFragment().getEndLine2();
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                left,
                right,
                changeType,
                lineFragment.getStartLine2(),
                lineFragment.getStartLine1(),
                lineFragment.getEndLine1(),
                lineFragment.getEndLine2());
    }

    /**
     * UNMODIFIED has no color, so callers get null for entries of that kind.
     */
    public TextAttributesKey colorKey() {
        return switch (changeType) {
            case DELETED -> DiffColors.DIFF_DELETED;
            case UPDATED -> DiffColors.DIFF_MODIFIED;
            case ADDED -> DiffColors.DIFF_INSERTED;
            default -> null;
        };
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public void setLineFragment(LineFragment lineFragment) {
        this.lineFragment = lineFragment;
    }

    public String getLine() {
        return line;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public LineFragment getLineFragment() {
        return lineFragment;
    }

    public DiffInfo(String line, String left, String right, ChangeType changeType, LineFragment lineFragment) {
        this.line = line;
        this.left = left;
        this.right = right;
        this.changeType = changeType;
        this.lineFragment = lineFragment;
    }
}
