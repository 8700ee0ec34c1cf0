package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * Agent 消息负载的公共字段
 */
@Data
public class AgentMessagePayload {
    /**
     * 根会话id
     */
    private String sessionId;

    /**
     * 当前会话id
     */
    private String selfSessionId;

    /**
     * 父会话id
     */
    private String parentId;

    /**
     * 消息id
     */
    private String messageId;
}
