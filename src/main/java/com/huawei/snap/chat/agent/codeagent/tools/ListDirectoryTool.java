package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * list_directory tool<br>
 * Get files and directories in the current directory
 * <br>
 * NOTE: currently returns an empty result.
 */
public class ListDirectoryTool extends CodeAgentBaseToolAbs{
    private static final Logger log = LoggerFactory.getLogger(ListDirectoryTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Always returns an empty string; no directory listing is produced or returned to the
        // model.
        return "";
    }
}
