package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get file outline info with structure and details
 * <br>
 * NOTE: currently returns an empty result.
 */
public class GetFileOutlineTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(GetFileOutlineTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Always returns an empty string; no outline is read and no result is sent to the model.
        return "";
    }
}
