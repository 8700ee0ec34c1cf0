/* Stand-in for the IntelliJ Platform's EditorFactoryEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

/** An editor was created or released. */
public class EditorFactoryEvent {
    private final Editor editor;

    public EditorFactoryEvent(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
