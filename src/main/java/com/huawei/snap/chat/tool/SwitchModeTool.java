/*
 * Handles a mode-switch tool call by turning the task parameters of a message into a tool result
 * and handing the rewritten request body, serialized, to sendModelRequest. execute reads new_mode,
 * old_mode and reason. It puts a one-element result array into both the request body and the task
 * parameters, and it records new_mode as the current mode.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * switchMode
 */
public class SwitchModeTool implements BashTool {
    private final Project project;

    /**
     * Each call constructs a new instance; nothing is cached per project.
     */
    public static SwitchModeTool getInstance(@NotNull Project project) {
        return new SwitchModeTool(project);
    }

    public SwitchModeTool(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String diffViewPreview = messageObj.getString("diffViewPreview");
        // taskParameters arrives as a JSON string; this parsed copy is edited and later put back
        // under the same key as an object.
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        String newMode = taskParameterObj.getString("new_mode");
        String oldMode = taskParameterObj.getString("old_mode");
        JSONObject toolResult = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        String reason = taskParameterObj.getString("reason");
        String msg;
        // new_mode must be present, or this call throws NullPointerException; old_mode ask,
        // new_mode code, reason Need edits gives Successfully switched from ask mode to code mode
        // because Need edits.
        if (newMode.equals(oldMode)) {
            msg = "Already in " + newMode + " mode.";
        } else {
            msg = "Successfully switched from " + oldMode + " mode to " + newMode + " mode because " + reason;
        }
        toolResult.put("feedback", msg);
        toolResult.put("name", ToolsType.SWITCH_MODE.getToolName());
        toolResult.put("mode", newMode);
        jsonObject.put("reason", reason);
        jsonObject.put("mode", newMode);
        JSONArray objects = new JSONArray();
        toolResult.put("arguments", jsonObject);
        objects.add(toolResult);
        requestBody.put("tool_results", objects);
        taskParameterObj.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameterObj);
        requestBody.put("currentMode", newMode);
        requestBody.put("diffViewPreview", diffViewPreview);
        String agentId = requestBody.getString("agentId");
        // Only code or ask agents get value, built from the original message.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

}
