/* Stand-in for the IntelliJ Platform's CaretModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.CaretListener;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    /** Moves the caret to the line and column (a column past the line end stops at the end). */
    void moveToLogicalPosition(LogicalPosition pos);

    default VisualPosition getVisualPosition() {
        LogicalPosition position = getLogicalPosition();
        // Visual equals logical here, ignoring the folds and soft wraps that IntelliJ maps.
        return new VisualPosition(position.line, position.column);
    }

    /** The host's editors have one caret. */
    default Caret getCurrentCaret() {
        CaretModel model = this;
        return new Caret() {
            @Override
            public int getOffset() {
                return model.getOffset();
            }

            @Override
            public void moveToOffset(int offset) {
                model.moveToOffset(offset);
            }

            @Override
            public LogicalPosition getLogicalPosition() {
                return model.getLogicalPosition();
            }

            @Override
            public boolean hasSelection() {
                return model instanceof SelectionModel && ((SelectionModel) model).hasSelection();
            }
        };
    }

    /** The only caret can't be removed, as in the IDE. */
    default void removeCaret(Caret caret) {
    }

    /** The listener is dropped when parentDisposable is disposed. */
    void addCaretListener(CaretListener listener, Disposable parentDisposable);

    /** The host's editors have one caret. */
    default int getCaretCount() {
        return 1;
    }
}
