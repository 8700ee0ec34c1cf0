/*
 * Turns a model's tool call JSON plus the text of its execution into an AgentToolResult, copying
 * name, arguments, feedback and call id and mapping the approval status.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.StatusEnum;

/**
 * 构建工具执行结果
 */
public final class BuildToolResultUtil {
    private static final String STATUS_OK = "ok";

    private static final String STATUS_NO = "no";

    private static final String EXECUTE_SUCCESS = "success";

    private BuildToolResultUtil() {
    }

    /**
     * 由模型的工具调用和执行结果构建工具执行结果；状态 "ok" 为同意，"no" 为拒绝，其他保持原样
     *
     * @param toolResult 模型的工具调用（name、arguments、id、status、feedback）
     * @param excResult 执行结果
     * @return 工具执行结果
     */
    public static AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String excResult) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(excResult);
        String status = toolResult.getString("status");
        // Matching ignores case, so "OK" and "No" map as well; a null or any other status passes
        // through unchanged.
        if (STATUS_OK.equalsIgnoreCase(status)) {
            status = StatusEnum.APPROVE.getStatus();
        } else if (STATUS_NO.equalsIgnoreCase(status)) {
            status = StatusEnum.REJECT.getStatus();
        }
        agentToolResult.setStatus(status);
        agentToolResult.setFeedback(toolResult.getString("feedback"));
        // The execute status is always success here, whatever the approval status is.
        agentToolResult.setExecuteStatus(EXECUTE_SUCCESS);
        agentToolResult.setToolCallId(toolResult.getString("id"));
        return agentToolResult;
    }
}
