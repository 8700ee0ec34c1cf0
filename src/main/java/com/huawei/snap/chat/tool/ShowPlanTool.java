/*
 * Acknowledges a show-plan tool call. Each entry in requestBody.taskParameters.tool_result is
 * edited in place: its status is mapped to approve or reject and its result is cleared.
 * currentMode and the diffViewPreview flag are copied from the message into the request body,
 * which is then sent to the model.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.StatusEnum;
import com.intellij.openapi.project.Project;

public class ShowPlanTool implements BashTool {
    private final Project project;

    public ShowPlanTool(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        for (Object toolResultObj : toolResultList) {
            // Only JSONObject entries are rewritten; elements of any other type stay in the array
            // unchanged.
            if (toolResultObj instanceof JSONObject toolResult) {
                String status = toolResult.getString("status");
                // For example, "ok" becomes APPROVE, while any other value, including a missing
                // status, becomes REJECT.
                toolResult.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
                toolResult.put("result", "");
            }
        }
        // The entries were edited in place, so this puts back the same array object.
        taskParameters.put("tool_result", toolResultList);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("diffViewPreview", diffViewPreview);
        sendModelRequest(project, requestBody.toJSONString());
    }
}
