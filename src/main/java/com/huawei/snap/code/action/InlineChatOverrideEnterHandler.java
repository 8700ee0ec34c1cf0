/*
 * Swap handler, bound to an action id, whose condition holds only while the project's inline chat
 * is both shown and focused. Its swapAction body is empty, so in that state this handler runs no
 * code of its own.
 */
package com.huawei.snap.code.action;

import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * InlineChatOverrideEnterAction
 *
 */
public class InlineChatOverrideEnterHandler extends SwapActionHandler {

    /**
     * InlineChatOverrideEnterAction
     *
     * @param actionId actionId
     */
    public InlineChatOverrideEnterHandler(String actionId) {
        super(actionId);
    }

    @Override
    public boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {
        InlineChatService service = InlineChatService.getInstance(project);
        // Both conditions are required, so a shown but unfocused inline chat yields false.
        return service.isInlineChatShown() && service.isInlineChatFocused();
    }

    @Override
    public void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {
    }

}
