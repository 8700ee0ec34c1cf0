/* Stand-in for the IntelliJ Platform's EditorFactoryListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

public interface EditorFactoryListener {
    default void editorCreated(EditorFactoryEvent event) {
    }

    default void editorReleased(EditorFactoryEvent event) {
    }
}
