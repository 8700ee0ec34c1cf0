/*
 * Contract for objects that take over a platform editor action: swapCondition picks between the
 * replacement and the original behaviour, and swap installs the replacement. The static factory
 * maps four platform action ids to their replacements.
 */
package com.huawei.snap.code.action;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SwappableAction {
    /**
     * Evaluated on every invocation; true routes to swapAction, false to the original behaviour.
     */
    boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext);

    void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext);

    boolean isEnabled();

    /**
     * Installs the object in place of the action registered under its id.
     */
    void swap();

    /**
     * Any other id yields null, so callers must check before calling swap().
     */
    static SwappableAction swapFor(String actionId) {
        return switch (actionId) {
            case IdeActions.ACTION_EDITOR_NEXT_WORD -> new InsertWordEditorAction(actionId);
            case IdeActions.ACTION_SHOW_INTENTION_ACTIONS ->
                    new InlineChatOverrideShowIntentionsAction(actionId);
            case IdeActions.ACTION_EDITOR_CHOOSE_LOOKUP_ITEM_REPLACE -> new ApplyEditorAction(actionId);
            case IdeActions.ACTION_EDITOR_ENTER -> new InlineChatOverrideEnterHandler(actionId);
            default -> null;
        };
    }
}
