/* Stand-in for the IntelliJ Platform's LogicalPosition (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

/** A line and a column in an editor, both from 0. */
public class LogicalPosition {
    public final int line;

    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return "LogicalPosition: (" + line + ", " + column + ")";
    }
}
