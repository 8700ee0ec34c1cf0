/*
 * Runs the CodeAgent tool-call handlers in a fixed order, the reject handler first and then the
 * argument check. On the first failure it rewrites the request into an error tool result and
 * resubmits it to the chat. The handler list is static, shared by all instances and filled once
 * when the class loads. When a handler fails, buildAgentToolErrorData replaces tool_result with a
 * single error entry built from the handler's resultMsg. The rewritten request body is then sent
 * through ChatMessageManager.addQuestionByClick.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CodeAgentToolContext {
    /**
     * The order of the adds below decides the order in which the handlers run.
     */
    public static final List<AgentModeHandler> agentToolContextList = new ArrayList<AgentModeHandler>();

    private static final String ERROR_STATUS = "error";

    static{
        agentToolContextList.add(new CodeAgentToolRejectHandle());
        agentToolContextList.add(new CodeAgentToolArgumentCheckHandle());
    }

    public boolean executeHandle(JSONObject jsonObject, Project myProject) {
        for (AgentModeHandler agentModeHandler : agentToolContextList) {
            // Handlers after the first failing one are never run.
            if (!agentModeHandler.handle(jsonObject, myProject)) {
                buildAgentToolErrorData(jsonObject, agentModeHandler.resultMsg);
                JSONObject requestBody = jsonObject.getJSONObject("requestBody");
                // The request body was rewritten in place, so the resubmitted JSON carries the
                // error result.
                ChatMessageManager.getInstance(myProject).addQuestionByClick(requestBody.toJSONString());
                return false;
            }
        }
        return true;
    }

    /**
     * 构建模型工具调用失败信息
     */
    private void buildAgentToolErrorData(JSONObject jsonObject, String resultMsg) {
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // Without taskParameters nothing is rewritten, but executeHandle still resubmits the
        // request body.
        if (Objects.isNull(taskParameters)) {
            return;
        }
        //构建工具调用失败时，agent模式同步到报文中
        requestBody.put("currentMode", jsonObject.getString("currentMode"));
        //获取json中的tool_result
        JSONObject toolResult = (JSONObject) taskParameters.getJSONArray("tool_result").get(0);

        JSONArray errorToolResult = new JSONArray();
        //构建工具调用失败结果
        errorToolResult.add(buildAgentToolExcResult(toolResult,resultMsg));
        taskParameters.put("tool_result", errorToolResult);
        requestBody.put("taskParameters", taskParameters);
    }

    private AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String result) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(result);
        agentToolResult.setExecuteStatus(ERROR_STATUS);
        // Result and feedback both carry the handler message, and toolCallId ties the error back
        // to the original call's id.
        agentToolResult.setFeedback(result);
        agentToolResult.setToolCallId(toolResult.getString("id"));
        return agentToolResult;
    }
}
