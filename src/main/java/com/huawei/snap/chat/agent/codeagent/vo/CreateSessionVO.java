package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 创建临时Session Key VO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateSessionVO extends AgentMessagePayload {

    /** 临时会话临时标识 */
    private String tempSessionId;
}
