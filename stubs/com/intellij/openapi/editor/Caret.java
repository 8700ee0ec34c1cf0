/* Stand-in for the IntelliJ Platform's Caret (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface Caret {
    int getOffset();

    LogicalPosition getLogicalPosition();

    boolean hasSelection();
}
