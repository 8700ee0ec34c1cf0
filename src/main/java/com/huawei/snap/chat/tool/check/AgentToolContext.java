/*
 * Runs a tool-call message through a fixed chain of checks and stops at the first one that returns
 * false. That check's resultMsg replaces the request body's tool_result with a single error entry.
 * The modified request body is then sent as a new question through ChatMessageManager, so the
 * model receives the error instead of a tool execution. True means every check passed.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AgentToolContext {
    public final static List<AgentModeHandler> agentToolContextList = new ArrayList<>();

    static {
        // Order matters: a user rejection is reported before mode or argument errors, and the
        // repeat check runs only when all earlier checks pass.
        agentToolContextList.add(new AgentToolRejectHandle());
        agentToolContextList.add(new AgentToolModelSupportCheckHandle());
        agentToolContextList.add(new AgentToolArgumentCheckHandle());
        agentToolContextList.add(new AgentToolRepeatCheckHandle());
    }

    public boolean executeHandle(JSONObject jsonObject, Project myProject) {
        for (AgentModeHandler agentModeHandler : agentToolContextList) {
            if (!agentModeHandler.handle(jsonObject, myProject)) {
                buildAgentToolErrorData(jsonObject, agentModeHandler.resultMsg);
                JSONObject requestBody = jsonObject.getJSONObject("requestBody");
                ChatMessageManager.getInstance(myProject)
                        .addQuestionByClick(requestBody.toJSONString());
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing when taskParameters is absent, so the request body is resent unchanged.
     * Otherwise it expects a non-empty tool_result array whose first entry supplies the name and
     * arguments.
     */
    private void buildAgentToolErrorData(JSONObject jsonObject, String resultMsg) {
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (Objects.isNull(taskParameters)) {
            return;
        }
        // currentMode is copied from the outer message into the request body before it is resent.
        requestBody.put("currentMode", jsonObject.getString("currentMode"));
        JSONObject toolResult = (JSONObject) taskParameters.getJSONArray("tool_result").get(0);
        JSONArray errorToolResult = new JSONArray();
        errorToolResult.add(buildAgentToolExcResult(toolResult, resultMsg));
        taskParameters.put("tool_result", errorToolResult);
        requestBody.put("taskParameters", taskParameters);
    }

    /**
     * The error text fills both result and feedback, and the status is error.
     */
    private AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String result) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(result);
        agentToolResult.setExecuteStatus(ERROR_STATUS);
        agentToolResult.setFeedback(result);
        return agentToolResult;
    }

    private static final String ERROR_STATUS = "error";
}
