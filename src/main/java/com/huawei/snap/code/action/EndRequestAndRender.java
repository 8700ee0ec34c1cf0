/*
 * Dismisses the completion inlays in the editor from a shortcut. Before disposing, it records a
 * dotting event for the editor with the ESPACE scene info through CodeGenerationDottingUtil.
 * update enables the action only for an editor whose keyboard event CodePromptEditorManager does
 * not mark as ignored. The handler further requires a project, a single caret and no open lookup
 * popup.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 结束请求和渲染快捷键
 *
 */
public class EndRequestAndRender extends EditorAction implements DumbAware, CodePromptAction {
    public EndRequestAndRender() {
        super(new EndInlaysHandler());
        setInjectedContext(true);
        getTemplatePresentation().setText(I18nBundle.message("codespirit.endRequest.action.text"));
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Editor editor = getEditor(event.getDataContext());

        // A missing editor in the data context disables the action, just as an ignored keyboard
        // event does.
        if (editor != null && !CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor)) {
            super.update(event);
        } else {
            event.getPresentation().setEnabled(false);
        }
    }

    static boolean isSupported(@NotNull Editor editor) {
        Project project = editor.getProject();
        // An active code-completion lookup popup blocks the action, as do multiple carets.
        return project != null && editor.getCaretModel().getCaretCount() == 1 && LookupManager.getActiveLookup(editor) == null;
    }

    private static class EndInlaysHandler extends EditorActionHandler {
        @Override
        protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
            return isSupported(editor);
        }

        @Override
        public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
            // Returning false keeps the framework from wrapping doExecute in a command.
            return false;
        }

        @Override
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
            Project project = editor.getProject();
            if (project == null) {
                return;
            }
            // The dotting event is recorded before the inlays are disposed.
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.ESPACE.getSceneInfo());
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);

        }
    }
}
