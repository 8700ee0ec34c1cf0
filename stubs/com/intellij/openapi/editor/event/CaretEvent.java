/* Stand-in for the IntelliJ Platform's CaretEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.LogicalPosition;

/** A caret move: the caret and its old and new positions. */
public class CaretEvent {
    private final Caret caret;

    private final LogicalPosition oldPosition;

    private final LogicalPosition newPosition;

    public CaretEvent(Caret caret, LogicalPosition oldPosition, LogicalPosition newPosition) {
        this.caret = caret;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
    }

    public Caret getCaret() {
        return caret;
    }

    public LogicalPosition getOldPosition() {
        return oldPosition;
    }

    public LogicalPosition getNewPosition() {
        return newPosition;
    }
}
