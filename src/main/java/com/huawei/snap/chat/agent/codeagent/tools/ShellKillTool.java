/*
 * Stops a shell for the code agent by binding the call's arguments object to a KillShellRequest
 * and returning the text KillShellTool reports.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.KillShellTool;
import com.intellij.openapi.project.Project;

public class ShellKillTool extends CodeAgentBaseToolAbs {

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResultObj) {
        JSONObject arguments = toolResultObj.getJSONObject("arguments");
        // The JSON round trip lets fastjson bind fields by name; keys with no matching field are
        // ignored.
        KillShellTool.KillShellRequest killShellRequest = JSONObject.parseObject(arguments.toJSONString(), KillShellTool.KillShellRequest.class);
        KillShellTool killShellTool = new KillShellTool();
        return killShellTool.killShell(killShellRequest, project);
    }
}
