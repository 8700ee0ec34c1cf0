/* Stand-in for the IDE's logical position in an editor (line and column in the document). */
package com.intellij.openapi.editor;

public class LogicalPosition {
    public final int line;

    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
