/*
 * Implements model configuration on top of the policy center: agent configuration built from the
 * policy bundle is sent as a RETURN_AGENT_CONFIG message to the inline chat panel or to the
 * regular chat, and input limits per agent and model are kept in memory. refreshAgentConfig first
 * pushes the current configuration to every open project and then reloads the limits from the
 * response's first plugin config; getInputLimit reads them back with 8000 as the fallback. Limits
 * live only in the HashMap field, so after a restart they are empty until a refresh supplies them.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.PluginConfig;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserModelServiceImpl implements UserModelService {
    private static final Logger log = LoggerFactory.getLogger(UserModelServiceImpl.class);

    /**
     * Keyed by agentId/modelId through getInputLimitMapKey; a plain HashMap, so reads and updates
     * are not synchronised.
     */
    Map<String, Integer> agentModelInputLimitMap = new HashMap<>();

    @Override
    public Integer getInputLimit(String agentId, String modelId) {
        // 8000 applies to any agent/model pair never set through updateInputLimit.
        return agentModelInputLimitMap.getOrDefault(getInputLimitMapKey(agentId, modelId), 8000);
    }

    @Override
    public void updateInputLimit(String agentId, String modelId, Integer inputLength) {
        agentModelInputLimitMap.put(getInputLimitMapKey(agentId, modelId), inputLength);
    }

    @Override
    public void getAgentConfig(Project project, boolean inline) {
        Map<String, Object> agentConfig = getAgentConfigFromPolicyCenter();
        sendMessageToWebview(project, agentConfig, inline);
    }

    /**
     * agentId is not read; the bundle from initPolicyBundleData is used when present, otherwise
     * only isCodeBaseEnable is sent, so the view gets fewer keys than from the other overload.
     */
    @Override
    public void getAgentConfig(Project project, String agentId, boolean inline) {
        PolicyCenterService.initPolicyBundleData().ifPresentOrElse(
                response -> {
                    List<PluginConfig> pluginConfigs = response.getPluginConfigs();
                    List<Object> intentRecognitions = response.getIntentRecognition();
                    Map<String, Object> agentConfig = new HashMap<>();
                    agentConfig.put("pluginConfig", pluginConfigs);
                    agentConfig.put("intentRecognition", intentRecognitions);
                    agentConfig.put("W3Search", response.getEnableW3Search());
                    agentConfig.put("isCodeBaseEnable", PluginInfoUtils.isCodebaseSupport());
                    agentConfig.put("relatedQuestion", new ArrayList<>(List.of(Map.of("agent_id", "Pangu_Doer_in_CodeArts"))));
                    sendMessageToWebview(project, agentConfig, inline);
                },
                () -> {
                    Map<String, Object> agentConfig = new HashMap<>();
                    agentConfig.put("isCodeBaseEnable", PluginInfoUtils.isCodebaseSupport());
                    sendMessageToWebview(project, agentConfig, inline);
                }
        );

    }

    @Override
    public void refreshAgentConfig(PolicyBundleResponse response) {
        // Projects are notified before the limits below are updated, and what they receive comes
        // from the policy center's stored bundle rather than from this response.
        Arrays.stream(ProjectManager.getInstance().getOpenProjects()).forEach(
                myProject -> UserModelService.getInstance().getAgentConfig(myProject, false));
        if (response == null) {
            return;
        }
        List<PluginConfig> pluginConfigs = response.getPluginConfigs();
        if (pluginConfigs == null || pluginConfigs.isEmpty()) {
            return;
        }
        try {
            // Only the first plugin config's config string is read, parsed as a JSON array of
            // Config objects; a parse failure is logged and leaves existing limits unchanged.
            List<PluginConfig.Config> configList = JSON.parseArray(pluginConfigs.get(0).getConfig(),
                    PluginConfig.Config.class);
            configList.forEach(config -> {
                List<PluginConfig.UserModel> userModelList = config.getUserModelList();
                if (userModelList == null || userModelList.isEmpty()) {
                    return;
                }
                userModelList.forEach(userModel -> {
                    String agentId = userModel.getAgentId();
                    String modelId = userModel.getModelId();
                    Integer inputLength = userModel.getInputLength();
                    // Incomplete entries are skipped one at a time so the rest of the list still
                    // applies; a repeated agent/model pair keeps the last length.
                    if (agentId == null || modelId == null || inputLength == null) {
                        return;
                    }
                    updateInputLimit(agentId, modelId, inputLength);
                });
            });
        } catch (Exception e) {
            log.error("refreshAge agent config error: {}", e.getMessage());
        }
    }

    /**
     * Inline messages go to the panel returned by getPanel; regular messages go to the chat
     * manager with both flags false.
     */
    private void sendMessageToWebview(Project project, Map<String, Object> agentConfig, boolean inline) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG.getType());
        jsonObject.put("value", agentConfig);
        log.info("Return model list: {}", JSONObject.toJSONString(agentConfig, true));
        if (inline) {
            InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    /**
     * Both branches fill the same five keys, so the view always receives each of them; without a
     * bundle the lists are empty and relatedQuestion has no entry.
     */
    private static Map<String, Object> getAgentConfigFromPolicyCenter() {
        PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundleResponse();
        Map<String, Object> valueMap = new HashMap<>();
        if (policyBundleResponse == null) {
            valueMap.put("pluginConfig", new ArrayList<>());
            valueMap.put("intentRecognition", new ArrayList<>());
            valueMap.put("W3Search", new ArrayList<>());
            valueMap.put("isCodeBaseEnable", PluginInfoUtils.isCodebaseSupport());
            valueMap.put("relatedQuestion", new ArrayList<>());
            return valueMap;
        }
        valueMap.put("pluginConfig", policyBundleResponse.getPluginConfigs());
        valueMap.put("intentRecognition", policyBundleResponse.getIntentRecognition());
        valueMap.put("W3Search", policyBundleResponse.getEnableW3Search());
        valueMap.put("isCodeBaseEnable", PluginInfoUtils.isCodebaseSupport());
        valueMap.put("relatedQuestion", new ArrayList<>(List.of(Map.of("agent_id", "Pangu_Doer_in_CodeArts"))));
        return valueMap;

    }
}
