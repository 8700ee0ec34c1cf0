/*
 * Runs a glob file search for the agent. The tool arguments are parsed into a GlobRequest, the
 * search runs on a pooled thread, and its result is sent to the model through sendExeResult, while
 * execute returns an empty string right away.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.GlobTools;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glob tool, which is used to find files matching a glob pattern.
 */
public class GlobTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(GlobTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult){
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String responseMessageId = messageObj.getString("responseMessageId");
        // Copies responseMessageId into requestBody, so the request sent with the glob result
        // carries the same id.
        requestBody.put("responseMessageId", responseMessageId);

        JSONObject arguments = toolResult.getJSONObject("arguments");
        GlobTools globTool = new GlobTools();
        GlobTools.GlobRequest request = JSON.parseObject(
            arguments.toJSONString(),
            GlobTools.GlobRequest.class);
        String chatId = messageObj.getString("chatId");
        // The lambda captures requestBody and chatId; the result is delivered only when this task
        // finishes.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            log.info("grep tool start");
            String globResult = globTool.glob(request, project);
            log.info("grep tool over");
            sendExeResult(project, toolResult, globResult, requestBody, chatId);
        });
        return "";
    }

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }
}
