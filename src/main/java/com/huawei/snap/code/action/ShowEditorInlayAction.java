/*
 * Base for the actions that cycle through completion inlays. Its own actionPerformed does nothing;
 * subclasses supply the behaviour. update disables a keyboard-triggered invocation when the editor
 * holds no completion inlays, so the shortcut does nothing when there are no suggestions.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;

import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

public class ShowEditorInlayAction extends MyAnAction implements DumbAware, CodePromptAction {
    ShowEditorInlayAction(String text) {
        super(text);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
    }

    /**
     * Menu, mouse and other non-keyboard invocations are always enabled; only the keyboard case
     * checks for inlays.
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        boolean enabled;
        if (isIgnoredKeyboardEvent(event)) {
            // 快捷键或者键盘事件，且当前无code prompt时快捷键失效
            enabled = false;
        } else {
            enabled = true;
        }
        event.getPresentation().setEnabled(enabled);
    }

    /**
     * 被IDEA忽略的键盘事件
     */
    private boolean isIgnoredKeyboardEvent(@NotNull AnActionEvent event) {
        // Non-key input events, and a missing editor below, are treated as not ignored, leaving
        // the action enabled.
        if (!(event.getInputEvent() instanceof KeyEvent)) {
            return false;
        }

        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return false;
        }

        // Counts inlays over the whole document, from offset 0 to its length, not just near the
        // caret.
        TextRange textRange = TextRange.from(0, editor.getDocument().getTextLength());
        CodePromptEditorManager codePromptEditorManager = CodePromptEditorManager.getInstance();
        return codePromptEditorManager.countCompletionInlays(editor, textRange) == 0;
    }
}
