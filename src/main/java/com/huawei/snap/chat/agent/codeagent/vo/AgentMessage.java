package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * 发往页面的 Agent 消息
 */
@Data
public class AgentMessage {
    /**
     * 消息类型
     */
    private String type;

    /**
     * 发送id
     */
    private String sendId;

    /**
     * 消息负载
     */
    private AgentMessagePayload payload;
}
