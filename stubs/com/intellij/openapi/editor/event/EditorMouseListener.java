/* Stand-in for the IntelliJ Platform's EditorMouseListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

public interface EditorMouseListener {
    default void mouseClicked(EditorMouseEvent event) {
    }
}
