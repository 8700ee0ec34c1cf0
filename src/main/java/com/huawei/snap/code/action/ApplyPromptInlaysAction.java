/*
 * Accepts the code completion currently shown as inlays in the editor. For a Tab keystroke, update
 * disables the action when the document holds no completion inlays; otherwise it defers to
 * EditorAction, which asks the handler whether it is enabled for the caret. The handler reads the
 * editor's request result from EditorStatusService and checks that a current solution with a
 * non-null apply context exists. It then asks CodePromptEditorManager to apply the completion and
 * dispose the inlays, with EditorApplyManager's Tab flag raised only for that span.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorApplyManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.awt.event.KeyEvent;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 快捷键 执行
 *
 */
public class ApplyPromptInlaysAction extends EditorAction implements DumbAware, CodePromptAction {
    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(ApplyPromptInlaysAction.class);

    /**
     * 快捷键 创建
     */
    public ApplyPromptInlaysAction() {
        super(new ApplyInlaysHandler());
        // Lets the action also run when the editor is an injected-language fragment.
        setInjectedContext(true);
        getTemplatePresentation().setText(I18nBundle.message("codespirit.applyInlays.action.text"));
    }

    /**
     * 快捷键 update
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        if (isIgnoredKeyboardEvent(event)) {
            // 如果当前文本区域没有补全
            event.getPresentation().setEnabled(false);
        } else {
            log.info("apply super update");
            super.update(event);
        }
    }

    private boolean isIgnoredKeyboardEvent(@NotNull AnActionEvent event) {
        // Only keyboard input can be ignored, so mouse or menu invocations go straight to
        // super.update.
        if (!(event.getInputEvent() instanceof KeyEvent)) {
            return false;
        }

        // Any key other than Tab is not ignored.
        if (((KeyEvent) event.getInputEvent()).getKeyChar() != KeyEvent.VK_TAB) {
            return false;
        }
        Project project = event.getProject();
        Editor editor = getEditor(event.getDataContext());
        if (project == null || editor == null) {
            return false;
        }
        // The range covers the whole document, from 0 to its length, so a Tab is ignored only when
        // no completion inlay exists anywhere in it.
        TextRange tabRange = TextRange.from(0, editor.getDocument().getTextLength());
        CodePromptEditorManager editorManager = CodePromptEditorManager.getInstance();
        return editorManager.countCompletionInlays(editor, tabRange) == 0;
    }

    /**
     * 是否支持应用补全
     *
     * @param editor 编辑器
     * @return 结果判断
     */
    static boolean isSupported(@NotNull Editor editor) {
        Project project = editor.getProject();
        // Because this flag is true, the active-lookup check is never evaluated, so only a project
        // and exactly one caret are required.
        boolean isInlayCompletion = true;
        return project != null && editor.getCaretModel().getCaretCount() == 1 && (isInlayCompletion
            || LookupManager.getActiveLookup(editor) == null);
    }

    private static class ApplyInlaysHandler extends EditorActionHandler {
        /**
         * isEnabledForCaret
         *
         * @param editor      editor
         * @param caret       caret
         * @param dataContext dataContext
         * @return boolean
         */
        @Override
        protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
            return isSupported(editor);
        }

        @Override
        public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
            // Returning false keeps the framework from wrapping doExecute in a command.
            return false;
        }

        /**
         * doExecute
         *
         * @param editor      editor
         * @param caret       caret
         * @param dataContext dataContext
         */
        @Override
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
            try {
                Project project = editor.getProject();
                if (project == null) {
                    return;
                }
                Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance()
                        .getRequestResult(editor);
                if (requestResultOpt.isEmpty()) {
                    return;
                }
                // Only the null check on the apply context derived from this content is used; it
                // gates the apply, and the string itself is not passed on.
                String content = requestResultOpt.get().getRequest().getNewContent();
                EditorRequestResult editorRequestResult = requestResultOpt.get();
                ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
                if (currentSolution == null) {
                    return;
                }
                String context = currentSolution.getApplyContext(content);
                if (context == null) {
                    return;
                }
                // The Tab flag is raised only for the apply and dispose calls, and the finally
                // block lowers it again even when they throw.
                EditorApplyManager.getInstance().setUseTab(true);
                CodePromptEditorManager.getInstance().applyCompletion(project, editor);
                CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            } catch (Exception e) {
                // Exceptions are logged rather than rethrown.
                log.error("e->", e);
            } finally {
                EditorApplyManager.getInstance().setUseTab(false);
            }
        }
    }
}
