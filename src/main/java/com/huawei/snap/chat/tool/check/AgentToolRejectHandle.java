/*
 * Turns a user's refusal of a tool call into a message for the model. It applies when operation is
 * no. resultMsg is then built from the first tool_result entry's name and the first feedback
 * entry's value.input, and the check fails so the chain stops.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class AgentToolRejectHandle extends AgentModeHandler {

    /**
     * Ask agents count as supported even without a map entry. handle then finds no check for them
     * and returns true, unless the id is one of the three mapped agents.
     */
    @Override
    protected boolean isSupport(String agentId, Project myProject) {
        if (AgentUtil.isAskAgent(myProject, agentId)) {
            return true;
        }
        return this.agentValidationMap != null && this.agentValidationMap.containsKey(agentId);
    }

    protected AgentToolRejectHandle() {
        this.agentValidationMap = new HashMap<>();
        this.agentValidationMap.put("CodeAgent", this::codeAgentReject);
        this.agentValidationMap.put("CodeMate", this::codeAgentReject);
        this.agentValidationMap.put("Pangu_Doer_in_CodeArts", this::codeAgentReject);
    }

    private boolean codeAgentReject(JSONObject jsonObject, Project myProject) {
        return rejected(jsonObject, myProject);
    }

    private boolean rejected(JSONObject messageObj, Project project) {
        // Any other operation, including a missing one, passes.
        if (!"no".equals(messageObj.getString("operation"))) {
            return true;
        }
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        initToolResult(requestBody);
        messageObj.put("requestBody", requestBody);
        return false;
    }

    /**
     * Sets resultMsg from the first feedback entry's value.input; when the feedback is empty,
     * resultMsg gets the default feedback text.
     */
    private void initToolResult(JSONObject requestBody) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        // With no tool_result entry, resultMsg keeps whatever it held before. The handler
        // instances are created once in a static list and shared, so that may be text from an
        // earlier call.
        if(CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        String toolName = toolResult.getString("name");
        // The default text is set first, so each early return below and the exception path leave a
        // message that names the tool.
        resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, "Currently, the user's feedback is obtained.");
        try {
            JSONArray feedbackArr = toolResult.getJSONArray("feedback");
            if (feedbackArr.isEmpty()) {
                return;
            }
            // Round-tripping through a JSON string turns the entry into a JSONObject whatever type
            // it was stored as.
            JSONObject inputText = JSONObject.parseObject(JSON.toJSONString(feedbackArr.get(0)));
            if (Objects.isNull(inputText)) {
                return;
            }
            JSONObject valueObj = inputText.getJSONObject("value");
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, valueObj.getString("input"));
        } catch (Exception e) {
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, "Currently, the user's feedback is obtained.");
        }
    }

    private static final String REJECT_PROMPT_TEMPLATE = "Tool %s was interrupted and not executed because the user "
            + "refused to execute the tool. The user's feedback is %s. Please continue to complete the task based on "
            + "the user's feedback.";
}
