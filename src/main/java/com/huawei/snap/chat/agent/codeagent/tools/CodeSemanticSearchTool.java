/*
 * Code-agent semantic search tool that forwards execute to semanticSearch, which ignores its
 * arguments and always returns an empty string.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * code semantic search
 */
public class CodeSemanticSearchTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodeSemanticSearchTool.class);
    private static final Gson gson = new Gson();

    public String semanticSearch(Project project, String query, JSONObject messageObj) {
        return "";
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // An empty query is passed, so the result comes only from semanticSearch, which here is
        // always empty.
        return semanticSearch(project, "", messageObj);
    }
}
