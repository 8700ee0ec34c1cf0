/* Stand-in for the IntelliJ Platform's EditorMouseEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

/** A mouse event on an editor's text. */
public class EditorMouseEvent {
    private final Editor editor;

    private final MouseEvent mouseEvent;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
        this.editor = editor;
        this.mouseEvent = mouseEvent;
    }

    public Editor getEditor() {
        return editor;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }
}
