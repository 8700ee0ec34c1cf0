package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 错误信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentErrorVO extends AgentMessagePayload {
    /**
     * 错误信息 (ErrorInfo 或 JSONObject)
     */
    private Object errorInfo;
}
