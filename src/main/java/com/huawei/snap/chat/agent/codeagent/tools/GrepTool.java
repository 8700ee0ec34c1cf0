/*
 * Runs a regular-expression content search for the agent on a pooled thread. The GrepRequest is
 * parsed from messageObj's arguments object, toolResult goes with the result to sendExeResult, and
 * execute returns an empty string at once.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grep tool, which is used to search file contents with a regular expression.
 */
public class GrepTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(GrepTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult){
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // Written with its full package name because this class has the same simple name,
        // GrepTool.
        com.huaweicloud.devspore.tools.jetbrains.GrepTool grepTool =
            new com.huaweicloud.devspore.tools.jetbrains.GrepTool();
        com.huaweicloud.devspore.tools.jetbrains.GrepTool.GrepRequest request = JSON.parseObject(
            messageObj.getJSONObject("arguments").toJSONString(),
            com.huaweicloud.devspore.tools.jetbrains.GrepTool.GrepRequest.class
        );
        String chatId = messageObj.getString("chatId");
        // requestBody and chatId are read before the task is submitted; the result reaches the
        // model only through sendExeResult when the search finishes.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            log.info("grep tool start");
            String grepResult = grepTool.grep(request, project);
            log.info("grep tool over");
            sendExeResult(project, toolResult, grepResult, requestBody, chatId);
        });
        return "";
    }

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }
}
