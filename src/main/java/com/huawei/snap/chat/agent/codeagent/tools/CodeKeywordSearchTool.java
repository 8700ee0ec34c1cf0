/*
 * Code-agent keyword search tool whose execute ignores every argument and always returns an empty
 * string as the tool result.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * code keyword search
 */
public class CodeKeywordSearchTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodeKeywordSearchTool.class);
    private static final Gson gson = new Gson();

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        return "";
    }
}
