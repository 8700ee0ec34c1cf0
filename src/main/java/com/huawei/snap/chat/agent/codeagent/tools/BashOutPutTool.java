/*
 * Code-agent tool that returns the output of a bash shell started earlier. It turns the tool-call
 * arguments into an output request, sets the shell id from the bash_id argument, and returns the
 * output text as the tool result.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.BashOutputTool;
import com.intellij.openapi.project.Project;

/**
 * bash execute output
 */
public class BashOutPutTool extends CodeAgentBaseToolAbs {

    /**
     * 获取 Bash 命令的输出
     *
     * @param messageObj   模型返回结果
     * @param project      当前项目
     * @param toolResult   上一次请求结果
     * @return 命令输出
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Arguments are read from the third parameter, not from messageObj.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        BashOutputTool.BashOutputRequest bashOutputRequest = JSONObject.parseObject(arguments.toJSONString(),
            BashOutputTool.BashOutputRequest.class);
        // This overrides any shell id set by the generic parse, so the bash_id key alone decides
        // which shell is read.
        bashOutputRequest.setShellId(arguments.getString("bash_id"));
        BashOutputTool bashOutputTool = new BashOutputTool();
        return bashOutputTool.bashOutput(bashOutputRequest, project);
    }
}
