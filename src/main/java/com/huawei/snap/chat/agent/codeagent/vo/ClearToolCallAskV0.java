package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 清除工具确认
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClearToolCallAskV0 extends AgentMessagePayload {
}
