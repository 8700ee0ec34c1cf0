/* Stand-in for the IntelliJ Platform's EditorActionHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

/** What an editor action does: enablement per caret and the work itself. */
public abstract class EditorActionHandler {
    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
        return true;
    }

    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    }

    /** Whether the action framework runs doExecute inside an undoable command. */
    public boolean executeInCommand(Editor editor, DataContext dataContext) {
        return true;
    }

    public boolean runForAllCarets() {
        return false;
    }

    /** The group of commands this one merges into for undo (null: none). */
    public DocCommandGroupId getCommandGroupId(Editor editor) {
        return null;
    }

    public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret == null ? editor.getCaretModel().getCurrentCaret() : caret, dataContext);
    }

    public final void execute(Editor editor, Caret caret, DataContext dataContext) {
        // Calls doExecute directly, without the IDE's loop over all carets.
        doExecute(editor, caret, dataContext);
    }
}
