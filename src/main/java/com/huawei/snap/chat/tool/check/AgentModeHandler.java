/*
 * Base class for per-agent checks on a tool-call message. Subclasses fill agentValidationMap with
 * agent ids mapped to checks. handle reads requestBody.agentId and runs the matching check, and
 * the caller reads resultMsg after a false return.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.function.BiFunction;

public abstract class AgentModeHandler {
    protected Map<String, BiFunction<JSONObject, Project, Boolean>> agentValidationMap;

    public String resultMsg;

    protected boolean isSupport(String agentId, Project myProject) {
        return agentValidationMap != null && agentValidationMap.containsKey(agentId);
    }

    public boolean handle(JSONObject jsonObject, Project myProject) {
        // requestBody must be present: fastjson returns null for a missing key, and the next line
        // would then throw NullPointerException.
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // Agents without a registered check are let through
        if (!isSupport(agentId, myProject)) {
            return true;
        }
        BiFunction<JSONObject, Project, Boolean> validationFunction = agentValidationMap.get(agentId);
        if (validationFunction != null) {
            return validationFunction.apply(jsonObject, myProject);
        }

        return true;
    }
}
