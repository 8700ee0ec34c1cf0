/*
 * Accepts the inline chat result by closing the inline chat without restoring the initial text, so
 * whatever the generated edit left in the document stays.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class InlineChatAcceptAction extends InlineChatBaseAction {
    public InlineChatAcceptAction() {
        super(I18nBundle.message("chat.inline.accept"));
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.accept.keymap"));
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail, AnActionEvent e) {
        // Passing false skips reinsertion and records the panel editor's inline selection as the
        // outcome.
        InlineChatCloseAction.performClose(project, editor, myTextDetail, e, false);
    }
}
