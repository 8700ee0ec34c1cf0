package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 创建子Agent VO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateSubAgentVO extends AgentMessagePayload {
    /**
     * 组装的标题
     */
    private String assembledTitle;
}
