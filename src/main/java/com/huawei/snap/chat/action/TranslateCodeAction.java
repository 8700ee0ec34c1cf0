/*
 * Action that pushes the editor selection into the chat and tells the webview to show its
 * translate view on the text area. update hides the entry in every context. actionPerformed runs
 * only with a valid project, an open editor and a selection.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.IdePopupUtil;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 功能描述:翻译代码
 */
public class TranslateCodeAction extends ChatBaseAction<TextDetail> {

    TranslateCodeAction() {
        super(I18nBundle.message("translate.code.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        Editor editor = CommonDataKeys.EDITOR.getData(event.getDataContext());
        if (editor == null) {
            return;
        }
        // Returns null when nothing is selected, and the action then stops before anything is
        // sent.
        TextDetail text = SelectUtil.getSelectedTextDetail(editor);
        if (text == null) {
            return;
        }
        // The selected text is sent first. Popups are then closed, and only after that is the
        // webview asked to switch to the translate display, so it has the text to show.
        ChatMessageUtil.sendSelectedText(project, text);
        IdePopupUtil.closeAllPopups();
        ChatMessage message = new ChatMessage();
        message.setType(ChatMessagePostType.SHOW_TRANSLATE_ON_TEXTAREA.getType());
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(message), false, false);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setVisible(false);
    }
}
