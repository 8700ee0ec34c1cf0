/*
 * Base click handler for the status-bar problem actions. On a click in a project whose selected
 * editor is a text editor, it shows an editor header with the subclass's message and problem map.
 * It then replaces the right tool window's content with a new problem-tree panel built from the
 * same map and shows that window. Subclass constructors must set psiElementMap and message,
 * because both fields are read only at click time.
 */
package com.huawei.codeelf.common.statusbar.actions;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.statusbar.RightToolWindowFactory;
import com.huawei.codeelf.common.statusbar.actions.ui.ToolWindowPanel;
import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;
import com.huawei.codeelf.common.statusbar.header.PsiEditorHeader;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * 菜单栏点击
 */
public class BaseAction extends MyAnAction implements DumbAware {
    /**
     * Problems grouped under one string key per file; set by subclass constructors and handed to
     * both the header and the tool-window panel.
     */
    protected Map<String, List<ProblemsWrapper>> psiElementMap;
    /**
     * Button text computed by the subclass; also passed to the editor header.
     */
    protected String message;

    public BaseAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    /**
     * 点击事件
     *
     * @param e 事件
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Without a project in the event, the click does nothing.
        Optional.ofNullable(e.getProject()).ifPresent(project -> {
            final FileEditor selectedEditor = FileEditorManager.getInstance(project).getSelectedEditor();
            // With no selected editor, or with an editor that is not a text editor, the click ends
            // here without showing anything.
            if (Objects.isNull(selectedEditor) || !(selectedEditor instanceof TextEditor editor)) {
                return;
            }

            final Editor textEditor = editor.getEditor();
            // The header is shown before the tool window is checked, so it still appears when the
            // tool window is missing or already active.
            PsiEditorHeader.getInstance(project).setEditor(textEditor).setMessage(message).setPsiElementMap(psiElementMap).show();
            final ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(RightToolWindowFactory.ID);
            // An active window keeps its current panel, even if another action built it; only an
            // inactive window gets new content.
            if (toolWindow == null || toolWindow.isActive()) {
                return;
            }
            toolWindow.setIcon(AllIcons.Toolwindows.ToolWindowProblems);
            final ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
            // getClass() passes the runtime subclass, so the panel records which action produced
            // it.
            final Content content = contentFactory.createContent(new ToolWindowPanel(project, psiElementMap, getClass()), null, false);
            // Old contents are removed and disposed first, so the window holds only the new panel.
            toolWindow.getContentManager().removeAllContents(true);
            toolWindow.getContentManager().addContent(content);
            toolWindow.show();
        });
    }
}
