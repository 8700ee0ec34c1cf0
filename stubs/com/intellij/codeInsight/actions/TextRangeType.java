/* Stand-in for the IntelliJ Platform's TextRangeType (not in the kotlin-compiler jar): which text a reformat run covers. */
package com.intellij.codeInsight.actions;

/**
 * Lacks the IDE's VCS_CHANGED_TEXT.
 */
public enum TextRangeType {
    SELECTED_TEXT,
    WHOLE_FILE
}
