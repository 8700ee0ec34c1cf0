/* Stand-in for the IntelliJ Platform's EditorAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;

/** An action on the editor in focus, done by a handler that can be swapped. */
public abstract class EditorAction extends AnAction {
    private EditorActionHandler handler;

    protected EditorAction(EditorActionHandler handler) {
        this.handler = handler;
    }

    public final EditorActionHandler getHandler() {
        return handler;
    }

    /** Puts in a new handler and gives back the old one. */
    public final EditorActionHandler setupHandler(EditorActionHandler newHandler) {
        EditorActionHandler old = handler;
        handler = newHandler;
        return old;
    }

    /** The editor the action works on (the host injects no languages, so the context's editor). */
    protected Editor getEditor(DataContext dataContext) {
        return CommonDataKeys.EDITOR.getData(dataContext);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        DataContext dataContext = e.getDataContext();
        if (editor == null || !handler.isEnabled(editor, null, dataContext)) {
            return;
        }
        EditorActionHandler current = handler;
        // Only the current caret is handed over, and runForAllCarets is never consulted, unlike
        // the IDE.
        Runnable run = () -> current.execute(editor, editor.getCaretModel().getCurrentCaret(), dataContext);
        if (current.executeInCommand(editor, dataContext)) {
            CommandProcessor.getInstance().executeCommand(editor.getProject(), run, "", current.getCommandGroupId(editor));
        } else {
            run.run();
        }
    }

    @Override
    public void update(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        if (editor == null) {
            e.getPresentation().setEnabled(false);
        } else {
            update(editor, e.getPresentation(), e.getDataContext());
        }
    }

    /** Enabled where the handler is enabled for the editor's caret. */
    public void update(Editor editor, Presentation presentation, DataContext dataContext) {
        presentation.setEnabled(handler.isEnabled(editor, null, dataContext));
    }
}
