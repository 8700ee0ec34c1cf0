/*
 * Answers a switch-mode tool call. It reads new_mode, old_mode and reason from the request's
 * taskParameters string, builds a single result with a feedback message, sets the request's
 * currentMode to the new mode, and sends the request back to the model.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SwitchModeTool implements BashTool {
    private final Project project;

    public static SwitchModeTool getInstance(@NotNull Project project) {
        return new SwitchModeTool(project);
    }

    public SwitchModeTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }


    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // diffViewPreview is read and passed on as a string.
        String diffViewPreview = messageObj.getString("diffViewPreview");
        //        获取taskParameters中的new_mode,old_mode信息值 ，用于反馈到 Toolresult中
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        String newMode = taskParameterObj.getString("new_mode");
        String oldMode = taskParameterObj.getString("old_mode");

        JSONObject toolResult = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        String reason = taskParameterObj.getString("reason");

        String msg;
        // Example: old "ask", new "code" and reason "edits are needed" give "Successfully switched
        // from ask mode to code mode because edits are needed". When both modes are "code" the
        // message is "Already in code mode." and the reason is left out.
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

        // The same one-element array is stored under tool_results and under
        // taskParameters.tool_result.
        requestBody.put("tool_results", objects);
        taskParameterObj.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameterObj);
        // currentMode is set to the new mode even when it equals the old one.
        requestBody.put("currentMode", newMode);
        requestBody.put("diffViewPreview", diffViewPreview);
//    value信息仅对ask、code agent设置
        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }
}
