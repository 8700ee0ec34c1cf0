package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 响应体中的会话相关的详细信息 && 消息Id
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentSessionInfoVO extends AgentMessagePayload {
    /**
     * 脱敏提示信息
     */
    private String desensitizeHint;

    /**
     * chat消息序列ID
     */
    private String sendId;
}
