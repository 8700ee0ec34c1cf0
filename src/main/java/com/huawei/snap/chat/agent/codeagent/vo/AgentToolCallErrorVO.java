package com.huawei.snap.chat.agent.codeagent.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工具调用错误
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentToolCallErrorVO extends AgentMessagePayload {
    /**
     * 工具调用id
     */
    private String id;

    /**
     * 工具调用id
     */
    private String toolCallId;

    /**
     * 用户输入消息id
     */
    private String userInputID;

    /**
     * 工具参数
     */
    private JSONObject arguments;
}
