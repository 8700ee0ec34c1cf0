/*
 * A code-agent tool whose execute ignores the message and the tool call and always returns an
 * empty string.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProjectModuleTree extends CodeAgentBaseToolAbs{
    private static final String path = "/parsetaskmgt/api/v1/rag/feature/tree";

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResultObj) {
        return "";
    }
}
