/*
 * Answers a show-plan tool call by rewriting the pending tool results in the request's
 * taskParameters and sending the request back to the model. Each result whose status is "ok"
 * becomes APPROVE, every other status becomes REJECT, and the result text is emptied. currentMode
 * and diffViewPreview are copied from the message onto the request body.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.StatusEnum;
import com.intellij.openapi.project.Project;

public class ShowPlanTool implements BashTool {
    private final Project project;

    public ShowPlanTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {
    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
        // 构建工具执行结果
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        // Entries that are not JSON objects are left as they are.
        for (Object toolResultObj : toolResultList) {
            if (toolResultObj instanceof JSONObject toolResult) {
                String status = toolResult.getString("status");
                toolResult.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
                // Only the approve or reject decision is sent back; the earlier result text is
                // replaced with an empty string.
                toolResult.put("result", "");
            }
        }
        taskParameters.put("tool_result", toolResultList);
        // 形成新请求体
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("diffViewPreview", diffViewPreview);

        sendModelRequest(project, requestBody.toJSONString());
    }

}
