/*
 * Handles an ask_followup_question tool call. It wraps the operation and arguments into a
 * successful tool result and sets that as the request's only tool_results entry. For code or ask
 * agents it also copies each task tool_result's feedback into its result field and carries over
 * the mode and diff-preview flag. It then saves the message on a background executor and sends the
 * updated request body to the model.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ask_followup_question 工具处理
 */
public class AskFollowupQuestion implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(AskFollowupQuestion.class);

    private final Project project;

    public AskFollowupQuestion(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {}


    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("enter AskFollowupQuestion");
        // Marks that a tool step is in progress for this project's chat before the request is
        // rebuilt.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String operation = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");

        ToolResult aFollowupQuestion = buildToolExcResult("success", operation,
                arguments.toJSONString(), ToolsType.ASK_FOLLOWUP_QUESTION.getToolName());

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(aFollowupQuestion);
        // Replaces any existing tool_results with this single result.
        requestBody.put("tool_results", objects);
        String agentId = messageObj.getJSONObject("requestBody").getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            // getBoolean returns a Boolean that is unboxed here. In this branch the message must
            // therefore carry diffViewPreview, and taskParameters must contain a tool_result
            // array.
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
            JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
            for (Object toolResultObj : toolResultList) {
                if (toolResultObj instanceof JSONObject toolResultItem) {
                    String feedback = toolResultItem.getString("feedback");
                    // The user's answer is stored as feedback. Copying it into result makes the
                    // answer the tool output sent to the model, and it becomes null when feedback
                    // is absent.
                    toolResultItem.put("result", feedback);
                }
            }
            taskParameters.put("tool_result", toolResultList);
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("diffViewPreview", diffViewPreview);
        }

        // dotSave runs on the shared application executor. It is not awaited, so it may finish
        // before or after the model request below.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });

        sendModelRequest(project, requestBody.toJSONString());
    }

    @Override
    public void rollback() {

    }
}
