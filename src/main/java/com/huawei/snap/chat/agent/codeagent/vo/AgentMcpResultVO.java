package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * MCP 工具结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentMcpResultVO extends AgentMessagePayload {
    /**
     * 工具输出
     */
    private String result;

    /**
     * 工具调用id
     */
    private String toolCallId;
}
