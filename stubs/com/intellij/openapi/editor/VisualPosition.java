/* Stand-in for the IDE's visual position in an editor (line and column on screen). */
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;

    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
