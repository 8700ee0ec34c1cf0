/*
 * Reads a file for the code agent: takes file_path, offset and limit from the call's arguments,
 * defaulting offset to 0 and limit to 2000, and returns ReadFileTool's text.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.ReadFileTool;
import com.intellij.openapi.project.Project;

public class ReadTool extends CodeAgentBaseToolAbs {

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String filePath = arguments.getString("file_path");
        int offset = Integer.parseInt(String.valueOf(arguments.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(String.valueOf(arguments.getOrDefault("limit", "2000")));
        ReadFileTool.ReadFileRequest request;
        // Only an explicit offset 0 with limit 0 uses the path-only request; omitted values give 0
        // and 2000, the ranged form. Non-numeric values make parseInt throw.
        if (offset == 0 && limit == 0) {
            request = new ReadFileTool.ReadFileRequest(filePath);
        } else {
            request = new ReadFileTool.ReadFileRequest(filePath, offset, limit);
        }
        return ReadFileTool.readFile(request, project);
    }
}
