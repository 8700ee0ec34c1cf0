/* Stand-in for the IDE's caret of an editor. */
package com.intellij.openapi.editor;

public interface Caret {
    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    boolean hasSelection();
}
