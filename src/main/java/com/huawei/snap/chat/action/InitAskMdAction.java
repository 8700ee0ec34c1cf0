/*
 * Sends a prompt for the INIT menu task to the chat. It reads the pending question from the
 * project's chat message manager and builds a new chat message carrying the manager's model id,
 * agent id and a fixed prompt command name. It then hands both to the inherited send routine.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class InitAskMdAction extends ChatBaseAction {
    InitAskMdAction() {
        super(I18nBundle.message("code.init.action.text"));
    }

    /**
     * The empty override runs none of the inherited update logic, so this action never adjusts its
     * enabled or visible state per event.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        ChatMessageManager manager = ChatMessageManager.getInstance(project);
        String query = manager.getActionQuestion();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setModelId(manager.getMyModelId());
        chatMessage.setAgentId(manager.getCurrentAgentId());
        chatMessage.setPromptCommandName("InitAskMdCommand");
        sendPromptMessage(e, query, MenuTaskEnum.INIT, null, chatMessage);
    }
}
