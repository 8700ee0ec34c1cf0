/*
 * Editor action that applies the next-edit suggestion that the project's NextEditComponentManager
 * currently points to. It is shown and enabled only when that manager reports a cache. Running it
 * looks up the cached suggestion at the current index, takes its start line, and passes the
 * TabInfos registered for that line back to the manager's handleTabAction.
 */
package com.huawei.snap.nes;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.action.CodePromptAction;
import com.huawei.snap.nes.model.TabInfos;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 按Tab事件处理
 *
 */
public class NextEditAction extends EditorAction implements DumbAware, CodePromptAction {
    /**
     * 默认构造方法
     */
    public NextEditAction() {
        super(new NextEditorHandler());
        // Lets the action run with the injected-language editor context when the caret is inside
        // injected code.
        setInjectedContext(true);
        getTemplatePresentation().setText(I18nBundle.message("codespirit.nextEditSuggestion.action.text"));
    }

    @Override
    public void update(Editor editor, Presentation presentation, DataContext dataContext) {
        Project project = editor.getProject();
        if (project == null) {
            presentation.setEnabledAndVisible(false);
            return;
        }
        // This is recomputed on each update, so the action disappears as soon as hasCache turns
        // false.
        presentation.setEnabledAndVisible(NextEditComponentManager.getInstance(project).hasCache());
    }

    private static class NextEditorHandler extends EditorActionHandler {
        @Override
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
            Project project = editor.getProject();
            if (project == null) {
                return;
            }
            NextEditComponentManager nextEditComponentManager = NextEditComponentManager.getInstance(project);
            int index = nextEditComponentManager.getCurrentIndex();
            // 取出要应用的对象
            int caretLine = nextEditComponentManager.getNextEditListCache().get(index).getStartLine();
            Map<Integer, TabInfos> tabInfosMap = nextEditComponentManager.getTabInfosMap();
            // A missing map, or no entry for the start line, ends the action without applying
            // anything.
            if (tabInfosMap == null) {
                return;
            }
            TabInfos tabInfos = tabInfosMap.get(caretLine);
            if (tabInfos != null) {
                NextEditComponentManager.getInstance(project).handleTabAction(tabInfos);
            }
        }
    }
}
