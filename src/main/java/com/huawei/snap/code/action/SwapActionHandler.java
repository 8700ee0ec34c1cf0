/*
 * Takes over an editor action's handler while keeping the original one as a fallback. The
 * constructor captures the handler of the EditorAction registered under the id. swap() installs
 * this object as that action's handler. doExecute runs the subclass's swapAction when
 * swapCondition holds, otherwise the captured handler. The query methods forward to that handler
 * and answer false or null when none was captured.
 */
package com.huawei.snap.code.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwapActionHandler extends EditorActionHandler implements SwappableAction {
    private static final Logger log = LoggerFactory.getLogger(SwapActionHandler.class);
    /**
     * Kept for log messages and for swap(), which reinstalls under the same id.
     */
    private final String actionId;
    private final EditorActionHandler handler;

    /**
     * An unknown id or a non-editor action leaves handler null; this instance then does nothing
     * when executed and reports itself disabled for every caret.
     */
    public SwapActionHandler(String actionId) {
        this.actionId = actionId;
        AnAction action = ActionManager.getInstance().getAction(actionId);
        if (action == null) {
            log.error("Action not found for actionId: {}", actionId);
            this.handler = null;
        } else if (!(action instanceof EditorAction)) {
            log.error("Action is not EditorAction for actionId: {}", actionId);
            this.handler = null;
        } else {
            // Read before swap() replaces it, so this is the platform's or an earlier handler, not
            // this object.
            this.handler = ((EditorAction) action).getHandler();
        }
    }

    @Override
    protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
        if (handler == null) {
            return;
        }
        Project project = editor.getProject();
        if (project == null) {
            return;
        }

        // The swap condition is checked only after a usable handler and a project are present.
        if (swapCondition(editor, project, caret, dataContext)) {
            swapAction(editor, project, caret, dataContext);
        } else {
            try {
                // Failures from the original handler are logged at warn level and swallowed, so
                // the editor command continues.
                handler.execute(editor, caret, dataContext);
            } catch (Exception e) {
                log.warn("execute action:{} failed: {}", actionId, e.getMessage());
            }
        }
    }

    @Override
    public void swap() {
        // From here on the platform routes this editor action to doExecute.
        EditorActionManager.getInstance().setActionHandler(actionId, this);
    }

    /**
     * Enablement, command wrapping and multi-caret behaviour all mirror the original handler so
     * the replacement behaves like it when not swapping.
     */
    @Override
    protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
        return handler != null && handler.isEnabled(editor, caret, dataContext);
    }

    @Override
    public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
        return handler != null && handler.executeInCommand(editor, dataContext);
    }

    @Override
    public boolean runForAllCarets() {
        return handler != null && handler.runForAllCarets();
    }

    @Override
    public DocCommandGroupId getCommandGroupId(@NotNull Editor editor) {
        // Without an original handler no command group is reported.
        if (handler == null) {
            log.error("handler is null");
            return null;
        }
        return handler.getCommandGroupId(editor);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getActionId() {
        return actionId;
    }

    /**
     * Exposes the captured original handler, which may be null.
     */
    public EditorActionHandler getHandler() {
        return handler;
    }
}
