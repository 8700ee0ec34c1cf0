/* Stand-in for the IntelliJ Platform's CaretModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    default VisualPosition getVisualPosition() {
        LogicalPosition position = getLogicalPosition();
        return new VisualPosition(position.line, position.column);
    }
}
