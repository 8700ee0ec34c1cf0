package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * token 用量
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentTokenUsageVO extends AgentMessagePayload {
    /**
     * 总 token 数
     */
    private int totalTokens;

    /**
     * 系统提示词 token
     */
    private int systemPrompts;

    /**
     * 工具 token
     */
    private int tools;

    /**
     * 消息 token
     */
    private int messages;

    /**
     * MCP token
     */
    private int mcp;

    /**
     * 技能 token
     */
    private int skills;
}
