/*
 * Takes over a platform action by id while keeping its original behaviour available. The action
 * registered under the id is captured at construction. swap() then registers this object under the
 * same id, so shortcuts and menus bound to the id reach it. For each event, swapCondition decides
 * whether the subclass's swapAction runs or the captured original action handles both update and
 * actionPerformed.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class SwapAction extends MyAnAction implements SwappableAction {
    /**
     * Looked up once in the constructor, so it is whatever was registered under the id before
     * swap() runs.
     */
    private final AnAction baseAction;
    private final String actionId;
    /**
     * Adapter that lets subclass logic run through the AnAction interface; it re-reads project,
     * editor, caret and context from the event before calling swapAction.
     */
    private final AnAction swapAction = new AnAction() {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Project project = event.getProject();
            if (project == null) {
                return;
            }
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            if (editor == null) {
                return;
            }
            Caret caret = event.getData(CommonDataKeys.CARET);
            DataContext context = event.getDataContext();

            SwapAction.this.swapAction(editor, project, caret, context);
        }
    };

    public SwapAction(String actionId) {
        ActionManager actionManager = ActionManager.getInstance();
        baseAction = actionManager.getAction(actionId);
        this.actionId = actionId;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // Without a project or an editor neither the original action nor the subclass runs.
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return;
        }
        Caret caret = event.getData(CommonDataKeys.CARET);
        DataContext context = event.getDataContext();

        if (swapCondition(editor, project, caret, context)) {
            swapAction.actionPerformed(event);
        } else {
            baseAction.actionPerformed(event);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        // Returns without touching the presentation when there is no project or editor, so neither
        // update runs in that case.
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return;
        }
        Caret caret = event.getData(CommonDataKeys.CARET);
        DataContext context = event.getDataContext();

        if (swapCondition(editor, project, caret, context)) {
            swapAction.update(event);
        } else {
            baseAction.update(event);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Unregisters first and then registers this object under the same id, replacing the original
     * registration.
     */
    @Override
    public void swap() {
        ActionManager actionManager = ActionManager.getInstance();
        actionManager.unregisterAction(actionId);
        actionManager.registerAction(actionId, this);
    }
}
