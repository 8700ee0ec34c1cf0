package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 命令输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BashOutputVO extends AgentMessagePayload {
    /**
     * 输出
     */
    private String value;

    /**
     * 参数
     */
    private BashOutputArgsVO args;

    /**
     * 工具调用id
     */
    private String toolCallId;

    /**
     * 用户输入消息id
     */
    private String userInputID;

    /**
     * 状态
     */
    private String status;

    /**
     * 执行方式
     */
    private String executeMode;
}
