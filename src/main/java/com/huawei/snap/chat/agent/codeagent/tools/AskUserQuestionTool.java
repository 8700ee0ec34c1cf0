/*
 * Returns the user's feedback text, already held in toolResult, as the tool's answer, after
 * marking the project's chat manager as in a tool call and handing messageObj to dotSave on the
 * application executor pool so the return does not wait for it.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ask user question
 */
public class AskUserQuestionTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(AskUserQuestionTool.class);

    /**
     * askUserQuestion 返回用户的反馈内容
     *
     * @param messageObj   JSONObject
     * @param project      项目
     * @param toolResult   上次响应内容
     * @return 用户反馈
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });
        // Yields null when toolResult has no feedback key, and throws if toolResult itself is
        // null.
        return toolResult.getString("feedback");
    }
}
