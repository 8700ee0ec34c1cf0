package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * UpdateTodoListTool
 */
public class UpdateTodoListTool implements BashTool {
    private final Project project;

    public UpdateTodoListTool(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        String diffViewPreview = messageObj.getString("diffViewPreview");
        String result = buildExecuteSuccessValue(messageObj);
        // taskParameters must contain a tool_result array, or isEmpty throws; an empty array ends
        // the call with the tool flag already set and no request sent.
        JSONArray toolResults = taskParameterObj.getJSONArray("tool_result");
        if (toolResults.isEmpty()) {
            return;
        }
        // Only the first entry is used; it is reparsed from its string form into a fresh
        // JSONObject.
        JSONObject todoListResult = JSONObject.parseObject(toolResults.get(0).toString());
        AgentToolResult agentToolResult = buildAgentToolExcResult(todoListResult, result);
        JSONArray objects = new JSONArray();
        objects.add(agentToolResult);
        requestBody.put("diffViewPreview", diffViewPreview);
        taskParameterObj.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameterObj);
        // The current mode is copied from the message unchanged.
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", result);
        }
        // submit does not wait, so nothing orders dotSave relative to the sendModelRequest call
        // that follows.
        AppExecutorUtil.getAppExecutorService().submit(() -> dotSave(messageObj, "", project, false));
        sendModelRequest(project, requestBody.toJSONString());
    }

}
