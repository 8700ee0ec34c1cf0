package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 消息结束
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentMessageDoneVO extends AgentMessagePayload {
    /**
     * 结束状态
     */
    private String status;
}
