/*
 * Sends the editor's current selection into the inline chat input. update shows the action only
 * while the inline chat is shown. It enables the action only when text is selected and chat
 * availability is SUPPORTED or WAIT_CHAT_INIT. actionPerformed, through the base class, receives
 * the selection from the overridden getTextDetail and posts its text as an addToEdit message.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InlineChatAddToEditAction extends InlineChatBaseAction {
    public InlineChatAddToEditAction() {
        super(PluginInfoUtils.getPluginName() + ": " + I18nBundle.message("chat.inline.add"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // If the base editor checks fail, the action is hidden and disabled before the service is
        // looked up.
        if (!shouldBeAvailable(e)) {
            presentation.setEnabledAndVisible(false);
            return;
        }
        InlineChatService service = InlineChatService.getInstance(getProject(e));
        presentation.setVisible(service.isInlineChatShown());

        final Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        if (editor != null && service.isInlineChatShown()) {
            // Without a selection there is nothing to add, so the action stays in its shown state
            // but is disabled.
            if(!SelectUtil.hasSelectedText(editor)){
                presentation.setEnabled(false);
                return;
            }
            presentation.setEnabled(ChatActionAvailableEnum.SUPPORTED.equals(ChatAvaliableUtil.getAvailable(e)) || ChatActionAvailableEnum.WAIT_CHAT_INIT.equals(ChatAvaliableUtil.getAvailable(e)));
        }
    }


    @Override
    @Nullable
    public TextDetail getTextDetail(Editor editor) {
        // Overrides the base lookup so the payload is the plain editor selection rather than the
        // inline chat's tracked region; the result may be null.
        return SelectUtil.getSelectedTextDetail(editor);
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail textDetail, @NotNull AnActionEvent e) {
        InlineChatService service = InlineChatService.getInstance(project);
        service.postMessage("addToEdit", textDetail.getText());
    }

}
