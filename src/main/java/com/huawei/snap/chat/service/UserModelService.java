/*
 * Declares the model-configuration service fetched from the application and supplies fallback
 * behaviour: input limits are effectively unlimited, limit updates do nothing, and the agent
 * configuration sent to the inline or regular chat view carries an empty model list. The last
 * selected model id is kept in application-wide properties under separate keys for inline and
 * regular chat.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.model.language.UserModel;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface UserModelService {
    static UserModelService getInstance() {
        return ApplicationManager.getApplication().getService(UserModelService.class);
    }

    /**
     * Integer.MAX_VALUE means no input limit unless an implementation overrides this.
     */
    default Integer getInputLimit(String agentId, String modelId) {
        return Integer.MAX_VALUE;
    }

    default void updateInputLimit(String agentId, String modelId, Integer inputLength) {
    }

    /**
     * Key for per-agent, per-model limits, e.g. agent a1 and model m2 give "a1/m2".
     */
    default String getInputLimitMapKey(String agentId, String modelId) {
        return agentId + "/" + modelId;
    }

    default void getAgentConfig(Project project, boolean inline) {
        List<UserModel> modelList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG.getType());
        jsonObject.put("value", modelList);
        if (inline) {
            InlineChatService.getInstance(project).postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    default void getAgentConfig(Project project, String agentId, boolean inline) {
        getAgentConfig(project, inline);
    }

    /**
     * Sends the stored model id back under the cache message type; the value is null when nothing
     * has been stored under that key.
     */
    default void getAgentConfigCache(Project project, boolean inline) {
        final String lastSelectModelId = PropertiesComponent.getInstance()
                .getValue(inline ? "lastInlineChatSelectModelId" : "lastSelectModelId");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG_CACHE.getType());
        jsonObject.put("value", lastSelectModelId);
        if (inline) {
            InlineChatService.getInstance(project).postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    default void storeAgentConfig(String messageValue, boolean inline) {
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(inline ? "lastInlineChatSelectModelId" : "lastSelectModelId", messageValue);
    }

    /**
     * The response is not read here; each open project's regular chat view is refreshed through
     * the registered service, so any override of getAgentConfig is the one used.
     */
    default void refreshAgentConfig(PolicyBundleResponse response) {
        Arrays.stream(ProjectManager.getInstance().getOpenProjects()).forEach(
                myProject -> UserModelService.getInstance().getAgentConfig(myProject, false));
    }
}
