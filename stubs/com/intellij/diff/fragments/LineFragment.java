/* Stand-in for the IntelliJ Platform's LineFragment (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.fragments;

/** A changed block: lines [startLine, endLine) and offsets [startOffset, endOffset) on each side. */
public interface LineFragment {
    int getStartLine1();

    int getEndLine1();

    int getStartLine2();

    int getEndLine2();

    int getStartOffset1();

    int getEndOffset1();

    int getStartOffset2();

    int getEndOffset2();
}
