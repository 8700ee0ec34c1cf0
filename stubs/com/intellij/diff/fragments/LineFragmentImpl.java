/* Stand-in for the IntelliJ Platform's LineFragmentImpl (not in the kotlin-compiler jar). */
package com.intellij.diff.fragments;

public class LineFragmentImpl implements LineFragment {
    private final int[] values;

    public LineFragmentImpl(int startLine1, int endLine1, int startLine2, int endLine2, int startOffset1,
        int endOffset1, int startOffset2, int endOffset2) {
        values = new int[] {startLine1, endLine1, startLine2, endLine2, startOffset1, endOffset1, startOffset2,
            endOffset2};
    }

    @Override
    public int getStartLine1() {
        return values[0];
    }

    @Override
    public int getEndLine1() {
        return values[1];
    }

    @Override
    public int getStartLine2() {
        return values[2];
    }

    @Override
    public int getEndLine2() {
        return values[3];
    }

    @Override
    public int getStartOffset1() {
        return values[4];
    }

    @Override
    public int getEndOffset1() {
        return values[5];
    }

    @Override
    public int getStartOffset2() {
        return values[6];
    }

    @Override
    public int getEndOffset2() {
        return values[7];
    }
}
