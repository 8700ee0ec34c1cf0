/*
 * Shared step for inline chat actions that send requests: it resolves the language, the selected
 * file path and the confidential flag, then passes them to the subclass's seven-argument
 * actionPerformedImpl.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public abstract class InlineChatRequestBaseAction extends InlineChatBaseAction {
    public InlineChatRequestBaseAction(String title) {
        super(title);
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail textDetail, AnActionEvent e) {
        String language = ChatAvaliableUtil.getLanguageByActionEvent(e);
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // The confidential flag comes from kiaRepoCheck on the selected file path.
        boolean confidential = ChatMessageUtil.kiaRepoCheck(project, filePath);
        // A null text detail is replaced with emptyTextDetail(editor) before the subclass runs.
        textDetail = textDetail != null ? textDetail : emptyTextDetail(editor);
        actionPerformedImpl(project, editor, textDetail, language, filePath, confidential, e);
    }

    public abstract void actionPerformedImpl(Project project, Editor editor, TextDetail textDetail, String language,
            String filePath, boolean confidential, AnActionEvent e);

}
