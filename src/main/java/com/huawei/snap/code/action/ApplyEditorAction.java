/*
 * Redirects a key binding to the "codespirit.applyInlays" action when CodePromptEditorManager does
 * not treat the editor's key event as ignored. The SwapAction base receives the original action
 * id. swapCondition decides whether to take over, and swapAction looks up the target action by id
 * and invokes it with the current data context.
 */
package com.huawei.snap.code.action;

import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 快捷键 apply 相关
 *
 */
public class ApplyEditorAction extends SwapAction {
    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(ApplyEditorAction.class);
    private static final String ACCEPT_INLAYS_KEYSHORTCUTS_ID = "codespirit.applyInlays";

    /**
     * 构造
     *
     * @param actionId id
     */
    public ApplyEditorAction(String actionId) {
        super(actionId);
    }

    /**
     * 这里就检测一下 有没有展示补全就够了。
     *
     * @param editor editor
     * @param project project
     * @param caret caret
     * @param dataContext dataContext
     * @return 是否替换原快捷键
     */
    @Override
    public boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret,
        DataContext dataContext) {
        // True whenever CodePromptEditorManager does not mark this editor's keyboard event as
        // ignored.
        return !CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor);
    }

    @Override
    public void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret,
        DataContext dataContext) {
        AnAction action = ActionManager.getInstance().getAction(ACCEPT_INLAYS_KEYSHORTCUTS_ID);
        // If the target action is not registered, an error is logged and nothing runs.
        if (action == null) {
            log.error("Action not found for actionId: {}", ACCEPT_INLAYS_KEYSHORTCUTS_ID);
            return;
        }
        // The "EditorTab" place string and a null input event are handed to the invoked action's
        // event.
        ActionUtil.invokeAction(action, dataContext, "EditorTab", null, null);
    }
}
