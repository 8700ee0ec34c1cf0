/*
 * Reuses ExplainCodeAction's server message and adds a fixed "agentId"; because put replaces an
 * existing key, this value overrides any agentId the parent set.
 */
package com.huawei.snap.chat.action;

import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 鸿蒙场景的代码解释，使用指定的agentId
 *
 */
public class HarmonyExplainCodeAction extends ExplainCodeAction {

    public HarmonyExplainCodeAction() {
        super();
    }

    @Override
    public Map<String, Object> getServerMessage(@NotNull Project project, @NotNull Map<String, Object> explainMessage) {
        Map<String, Object> message = super.getServerMessage(project, explainMessage);
        message.put("agentId", "YOUR_AGENT_ID");
        return message;
    }
}
