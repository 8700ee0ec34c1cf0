/*
 * Editor action that sends the current text selection to the chat. update enables it only for a
 * valid project and an editor with selected text, and only while chat availability is SUPPORTED or
 * WAIT_CHAT_INIT. actionPerformed submits a login check to the application executor without
 * waiting for it. It then reads the selection from the event's editor, or the project's selected
 * text editor, sends it, and closes open popups.
 */
package com.huawei.snap.chat.action;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.IdePopupUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AddToChatAction extends MyAnAction {
    /**
     * Holds the selection from the latest actionPerformed call; it is only written there.
     */
    private TextDetail textDetail;

    /**
     * AddToChatAction constructor
     */
    public AddToChatAction() {
        super(I18nBundle
                .message("CodeMate.Internal.AddToChat.action.text", PluginInfoUtils.getPluginName()));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (!TrustedProjects.isTrusted(e.getProject())) {
            return;
        }
        Project project = e.getProject();
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }

        // Runs asynchronously, so the selection below is sent whether or not the login check has
        // finished.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            (LoginService.getInstance()).checkLogin(project);
        });
        // Falls back to the project's selected text editor when the event supplies none, matching
        // the lookup in update.
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
        textDetail = SelectUtil.getSelectedTextDetail(editor);
        ChatMessageUtil.sendSelectedText(project, textDetail);
        IdePopupUtil.closeAllPopups();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        Presentation presentation = e.getPresentation();
        if (ProjectUtils.isInvalidProject(project)) {
            // Only the enabled state is set, so the action stays visible but disabled.
            presentation.setEnabled(false);
            return;
        }
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
        if (editor == null) {
            presentation.setEnabled(false);
            return;
        }
        boolean hasSelectedText = SelectUtil.hasSelectedText(editor);
        if (!hasSelectedText) {
            presentation.setEnabled(false);
            return;
        }
        // WAIT_CHAT_INIT also enables the action, so it can be used while chat is still
        // initializing.
        presentation.setEnabled(ChatActionAvailableEnum.SUPPORTED.equals(ChatAvaliableUtil.getAvailable(e))
                || ChatActionAvailableEnum.WAIT_CHAT_INIT.equals(ChatAvaliableUtil.getAvailable(e)));
    }
}
