/*
 * Carries one agent tool call: tool name, JSON arguments, result text, several status strings,
 * feedback and the call id.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * 智能体工具调用结果
 */
@Getter
@Setter
public class AgentToolResult {
    private String name;

    private JSONObject arguments;

    private String result;

    private String status;

    private String feedback;

    private String executeStatus;

    private Boolean isNewClient;

    private String toolCallId;
}
