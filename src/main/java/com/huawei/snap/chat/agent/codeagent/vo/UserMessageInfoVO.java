package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户消息信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserMessageInfoVO extends AgentMessagePayload {
}
