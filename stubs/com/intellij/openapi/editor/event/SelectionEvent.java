/* Stand-in for the IntelliJ Platform's editor selection change event. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
    private final TextRange oldRange;

    private final TextRange newRange;

    public SelectionEvent(Editor editor, TextRange oldRange, TextRange newRange) {
        super(editor);
        this.oldRange = oldRange;
        this.newRange = newRange;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public TextRange getOldRange() {
        return oldRange;
    }

    public TextRange getNewRange() {
        return newRange;
    }
}
