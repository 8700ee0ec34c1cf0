/* Stand-in for the IntelliJ Platform's CaretModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    /** The caret as a visual position; a caret that knows its lines overrides this (here: line 0, column = offset). */
    default VisualPosition getVisualPosition() {
        return new VisualPosition(0, getOffset());
    }
}
