package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 增量文本
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeltaTextResponseVO extends AgentMessagePayload {
    /**
     * 正文增量
     */
    private String text;

    /**
     * 思考增量
     */
    private String thinking;
}
