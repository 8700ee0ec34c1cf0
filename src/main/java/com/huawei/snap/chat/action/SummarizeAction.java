/*
 * Action that sends the question stored in ChatMessageManager to the chat, using the manager's
 * current task and model id. update is empty, so the presentation keeps its defaults. A
 * compression flag set by the webview is copied onto the server message.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * ask AI侧表功能
 */
public class SummarizeAction extends ChatBaseAction<String> {
    /**
     * 构造方法
     */
    public SummarizeAction() {
        super(I18nBundle.message("code.summarize.action.text"));
    }
    
    @Override
    public void update(@NotNull AnActionEvent e) {
    }
    
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Map<String, Object> parameters = new HashMap<>();
        // Stays empty when the stored question is blank, so an empty prompt is sent in that case.
        String actionQuestion = "";
        ChatMessageManager instance = ChatMessageManager.getInstance(project);
        String code = instance.getActionQuestion();
        if (StringUtils.isNotBlank(code)) {
            parameters.put("code", code);
            actionQuestion = code;
        }
        // This message carries only the manager's model id to sendPromptMessage.
        ChatMessage taskParameters = new ChatMessage();
        taskParameters.setModelId(instance.getMyModelId());
        ChatMessage serverMessage = new ChatMessage();
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        // The flag is copied only when the webview JSON has the key, so otherwise the ChatMessage
        // keeps its default compression value.
        if (jsonObjectFromWebview != null && jsonObjectFromWebview.containsKey("isCompress")) {
            serverMessage.setCompress(jsonObjectFromWebview.getBooleanValue("isCompress"));
        }
        sendPromptMessage(event, actionQuestion,
                ChatMessageManager.getInstance(project).getMyTask(), serverMessage, taskParameters);
    }
}
