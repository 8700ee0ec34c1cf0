/*
 * Code-agent navigate tool. Its execute ignores all three arguments and always returns an empty
 * string as the tool result.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * code navigate
 */
public class CodeNavigateTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodeNavigateTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        return "";
    }
}
