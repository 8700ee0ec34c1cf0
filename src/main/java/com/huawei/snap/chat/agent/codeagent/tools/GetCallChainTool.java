package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get call chain information
 * <br>
 * NOTE: currently returns an empty result.
 */
public class GetCallChainTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(GetCallChainTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Always returns an empty string; no call chain is computed or sent back to the model.
        return "";
    }
}
