package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息处理器
 *
 */
public class ChatMessageManager {
    /**
     * 项目对象
     */
    private Project myProject;
    private String currentAgentId = StringUtils.EMPTY;

    /**
     * 读取配置项，将配置的长度发送给前端
     */
    public void updateInputMaxLength() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_INPUT_MAX_LENGTH.getType());
        chatMessage.setValue(JSON.toJSONString(PluginConfigService.getMaxInputLengthToWebview()));
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 验证内容和代码长度
     *
     * @param project           project
     * @param jsonObjectMessage 内容和代码
     */
    private void validateText(Project project, JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        String reAnswerData = jsonObjectMessage.getString("reAnswerData");
        // The cast unboxes the stored value, so a "queryOptimize" entry that is present but null
        // or not a Boolean throws instead of falling back to false.
        boolean queryOptimize = value != null && (Boolean) value.getOrDefault("queryOptimize", false);
        // While an inline chat is generating, the request is answered with an error RESPONSE_DONE
        // that carries the same reAnswerData, so the webview can end its pending state, and the
        // length check is skipped.
        if (InlineChatService.getInstance(project).isInlineChatGenerating()) {
            ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
            respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            respDoneMessage.setStatus("error");
            respDoneMessage.setReAnswerData(reAnswerData);
            this.sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.wait.inline.chat.end"), null);
            return;
        }
        ChatMessageUtil.validateContextLength(project, value, reAnswerData, queryOptimize);
    }

    private void jumpFile(String messageValue, JSONObject jsonObjectMessage) {
        // messageValue is a path relative to the project base directory
        String filePath = myProject.getBasePath() + messageValue.trim();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        String lineNumber = jsonObjectMessage.getString("lineNumber");
        if (virtualFile != null) {
            // Opening and navigating run later on the event dispatch thread; if the file is not
            // found, nothing happens.
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor =
                        new OpenFileDescriptor(myProject, virtualFile, Integer.valueOf(lineNumber) - 1, 0);
                descriptor.navigate(true);
            });
        }
    }

    private void updateModelInfo(String messageValue) {
        JSONObject value = JSONObject.parseObject(messageValue);
        // getInteger returns a boxed value; unboxing into int throws NullPointerException when
        // "input_length" is missing, and the same holds for "truncate_length" below.
        int inputLength = value.getInteger("input_length");
        int truncateLength = value.getInteger("truncate_length");
        String modelId = value.getString("model_id");
        String maasType = value.getString("maas_type");
        boolean isEnableQueue =
                value.containsKey("enable_queue") ? value.getBoolean("enable_queue") : false;
        // A non-positive input length from the payload falls back to 20000, so zero never becomes
        // the file size limit.
        if (inputLength > 0) {
            this.setMaxContentFileSize(inputLength);
        } else {
            this.setMaxContentFileSize(20000);
        }
        // DT and code agents keep whatever truncate length was set before and only take the model
        // id, queue flag and MaaS type from the payload.
        if (!AgentUtil.isDTAgent(currentAgentId) && !AgentUtil.isCodeAgent(currentAgentId)) {
            if (AgentUtil.isDefaultAgent(currentAgentId)) {
                this.setMaxTruncateLength(truncateLength > 0 ? truncateLength : 16000);
                this.setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
                this.setEnableQueue(isEnableQueue);
                this.setCurrentSelectModelMaasType(maasType);
            } else {
                this.setMaxTruncateLength(16000);
                this.setCurrentSelectModelId("");
                this.setEnableQueue(false);
                this.setCurrentSelectModelMaasType(null);
            }
        } else {
            this.setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
            this.setEnableQueue(isEnableQueue);
            this.setCurrentSelectModelMaasType(maasType);
        }
    }

    private void checkLogin(String messageValue) {
        // A non-blank value skips the login check; only an empty or blank value triggers it.
        if (StringUtils.isNotBlank(messageValue)) {
            return;
        }
        LoginService.getInstance().checkLogin(myProject);
    }

}
