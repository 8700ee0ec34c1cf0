/*
 * Answers a plan-mode respond tool call by wrapping the call's operation and arguments into one
 * "success" tool result. Unlike the other tools, which edit taskParameters.tool_result, it stores
 * the result under requestBody.tool_results. It then records the message in the background through
 * dotSave and sends the request body to the model.
 */
package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * Plan工具类
 *
 */
public class PlanModeResponse implements BashTool {
    private final Project project;

    public PlanModeResponse(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String operation = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");
        // The arguments object is stored as a JSON string inside the tool result, not as a nested
        // object.
        ToolResult toolResult =  buildToolExcResult("success", operation,
                arguments.toJSONString(), ToolsType.PLAN_MODE_RESPOND.getToolName());
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("tool_results", objects);

        // dotSave runs on the application executor so the model request does not wait for it.
        // Nothing orders the save before or after the send.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });
        sendModelRequest(project, requestBody.toJSONString());
    }
}
