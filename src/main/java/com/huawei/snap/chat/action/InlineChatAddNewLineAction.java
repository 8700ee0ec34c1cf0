/*
 * Inserts a line break into the inline chat input by posting an addToEdit message whose payload is
 * a single newline to the project's inline chat service.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class InlineChatAddNewLineAction extends InlineChatBaseAction {
    public InlineChatAddNewLineAction() {
        super(I18nBundle.message("chat.inline.newline"));
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.newline"));
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail, AnActionEvent e) {
        // This is the same addToEdit message type that InlineChatAddToEditAction posts for
        // selected code; only the payload differs.
        InlineChatService.getInstance(project).postMessage("addToEdit", "\n");
    }
}
