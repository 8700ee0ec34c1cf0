/* Stand-in for the IntelliJ Platform's FoldRegion (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

/** A foldable range of an editor's text. */
public interface FoldRegion {
    int getStartOffset();

    int getEndOffset();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    String getPlaceholderText();
}
