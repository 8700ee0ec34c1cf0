/*
 * Returns a plan-mode response to the model as a single successful tool result whose result text
 * is the message's operation field.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class PlanModeResponse implements BashTool {
    private final Project project;

    public PlanModeResponse(Project project){
        this.project = project;
    }

    @Override
    public void getPermissions() {
        return;
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params,Project project) {
        return;
    }

    @Override
    public void rollback() {
        return;
    }

    @Override
    public void execute(JSONObject messageObj,Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String operation = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");
        // The status is always success; the arguments object is serialized as the tool's argument
        // text.
        ToolResult toolResult = buildToolExcResult("success", operation, arguments.toJSONString(), ToolsType.PLAN_MODE_RESPOND.getToolName());
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        requestBody.put("currentMode",messageObj.getString("currentMode"));
        requestBody.put("tool_results",objects);
        // dotSave runs on the application's pooled executor, so it may finish before or after the
        // request below is sent.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });
        sendModelRequest(project, requestBody.toJSONString());
    }
}
