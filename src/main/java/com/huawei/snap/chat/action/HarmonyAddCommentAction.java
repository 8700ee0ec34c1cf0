/*
 * Builds the message with AddCommentAction.getMessage and adds a fixed "agentId"; put overwrites
 * any agentId the parent already set, and all other entries stay as built.
 */
package com.huawei.snap.chat.action;

import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HarmonyAddCommentAction extends AddCommentAction {

    /**
     * 发送至服务器的消息体
     *
     * @param project Project
     * @return 客户端与服务端交互的数据
     */
    @Override
    public Map<String, Object> getMessage(@NotNull Project project) {
        Map<String, Object> serverMessage = super.getMessage(project);
        serverMessage.put("agentId", "YOUR_AGENT_ID");
        return serverMessage;
    }
}
