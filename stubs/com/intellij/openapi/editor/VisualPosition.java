/* Stand-in for the IntelliJ Platform's VisualPosition (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;

    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
