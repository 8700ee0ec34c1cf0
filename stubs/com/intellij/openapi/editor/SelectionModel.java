/* Stand-in for the IntelliJ Platform's SelectionModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface SelectionModel {
    int getSelectionStart();

    int getSelectionEnd();

    String getSelectedText();

    boolean hasSelection();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();

    VisualPosition getSelectionStartPosition();

    VisualPosition getSelectionEndPosition();
}
