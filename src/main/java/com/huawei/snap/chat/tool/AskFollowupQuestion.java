/*
 * Handles a follow-up-question tool call by turning the incoming message into the next model
 * request. It records a success tool result on the request body and, for code and ask agents,
 * rewrites the task parameters so each tool entry's feedback becomes its result. An accept event
 * is logged in the background, and the edited request body is then resent through the chat
 * manager.
 */
package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskFollowupQuestion implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(AskFollowupQuestion.class);
    private final Project project;

    public AskFollowupQuestion(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("enter AskFollowupQuestion");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String operation = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");
        // The operation string goes in as the execution result, so the stored result JSON carries
        // type "success" with the operation text, and the arguments are kept as their JSON string.
        ToolResult toolResult = this.buildToolExcResult("success", operation, arguments.toJSONString(), ToolsType.ASK_FOLLOWUP_QUESTION.getToolName());
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        // This replaces any tool_results already on the request body with a list holding only this
        // one result.
        requestBody.put("tool_results", objects);
        String agentId = messageObj.getJSONObject("requestBody").getString("agentId");

        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            // getBoolean returns a Boolean that is unboxed here, so this branch needs
            // diffViewPreview to be present in the message.
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");


            JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
            // Each entry's feedback is copied into its result field, so the user's answer becomes
            // the tool result. Entries that are not JSON objects are left as they are.
            // taskParameters and its tool_result array must exist for the agent ids matched above.
            for (Object toolResultObj: toolResultList) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResultItem = (JSONObject) toolResultObj;
                    String feedback = toolResultItem.getString("feedback");
                    toolResultItem.put("result", feedback);
                }
            }

            taskParameters.put("tool_result", toolResultList);
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("diffViewPreview", diffViewPreview);
        }

        // Accept logging runs on the shared application pool with empty content so it does not
        // hold up the request, and it may finish after sendModelRequest.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });
        sendModelRequest(project, requestBody.toJSONString());
    }
}
