/*
 * Maps each kind of agent message to the string tag that names it in messages, so incoming tags
 * can be turned back into constants and outgoing messages tagged.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

public enum AgentMessageType {
    /**
     * 创建会话
     */
    CREATE_SESSION("createSession.agent"),
    /**
     * 用户消息内容
     */
    USER_MESSAGE_INFO("userMessageInfo.agent"),
    /**
     * 流式文本
     */
    DELTA_TEXT_RESPONSE("deltaTextResponse.agent"),
    /**
     * 消息结束
     */
    AGENT_MESSAGE_DONE("agentMessageDone.agent"),
    /**
     * agent 错误
     */
    AGENT_ERROR("agentError.agent"),

    /**
     * 工具调用错误
     */
    AGENT_TOOL_CALL_ERROR("agentToolCallError.agent"),

    /**
     * 执行错误
     */
    AGENT_RUNNING_ERROR("agentRunningError.agent"),
    /**
     * 执行权限
     */
    AGENT_PERMISSION_ASK("agentPermissionAsk.agent"),
    /**
     * 工具调用
     */
    AGENT_TOOL_CALL("agentToolCall.agent"),
    /**
     * 清空本轮工具调用
     */
    CLEAR_TOOL_CALL_ASK("clearToolCallAsk.agent"),
    /**
     * Agent mcp 调用
     */
    AGENT_MCP_RESULT("agentMcpResult.agent"),
    /**
     * token使用量
     */
    AGENT_TOKEN_USAGE("agentTokenUsage.agent"),
    /**
     * bash输出
     */
    BASH_OUTPUT("bashOutput.agent"),
    /**
     * 错误
     */
    REQUEST_ERROR_AGENT("requestError.agent"),
    /**
     * 创建子agent关系
     */
    CREATE_SUB_AGENT("createSubAgentRelation.agent"),
    /**
     * 服务器停止
     */
    SERVER_KILLED("serverKilled.global"),

    /**
     * 消息状态，停止，正在输入,等待回答
     */
    AGENT_MESSAGE_STATUS("updateSessionStatus.agent"),

    /**
     * 会话列表信息
     */
    AGENT_SESSION_INFO("agentSessionInfo.agent");

    /**
     * Tag string; every constant ends in ".agent" except SERVER_KILLED, which ends in ".global".
     */
    private final String type;

    AgentMessageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans the constants in declaration order and returns the first whose tag equals the input
     * exactly, case included; an unknown tag or null yields null, so callers must check before
     * switching on the result. For example "agentError.agent" gives AGENT_ERROR, while
     * "AgentError.agent" gives null.
     */
    public static AgentMessageType fromType(String type) {
        for (AgentMessageType agentMessageType : values()) {
            if (agentMessageType.type.equals(type)) {
                return agentMessageType;
            }
        }
        return null;
    }
}
