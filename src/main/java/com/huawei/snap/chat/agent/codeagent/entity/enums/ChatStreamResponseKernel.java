/*
 * Holds one streamed message from the agent kernel as fastjson fills it from JSON, adding
 * tool-call, error, turn and token-usage fields to the base chat stream response. Type and
 * response id accessors are overridden, so code holding a ChatStreamResponse reference reads and
 * writes the values deserialized into this class.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.model.ChatStreamResponse;

import java.util.Map;

public class ChatStreamResponseKernel extends ChatStreamResponse {

    @JSONField(name = "type")
    private String type;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "responseId")
    private String responseId;
    
    /**
     * A primitive, so a message without a turn key reads as 0 rather than null.
     */
    @JSONField(name = "turn")
    private int turn;

    /**
     * Kept as a JSONObject so the nested request stays unmapped, with whatever keys the kernel
     * sends.
     */
    @JSONField(name = "request")
    private JSONObject request;

    @JSONField(name = "toolCallId")
    private String toolCallId;

    /**
     * Bound to the all-lowercase key "toolname", not to the field's camelCase name.
     */
    @JSONField(name = "toolname")
    private String toolName;

    @JSONField(name = "error")
    private String error;

    @JSONField(name = "usage")
    private Map<String, Integer> usage;

    /**
     * Overrides the base accessor so reads through the parent type return the value held in this
     * class's own field.
     */
    @Override
    public String getType() { return type; }
    public String getContent() { return content; }
    @Override
    public String getResponseId() { return responseId; }
    public int getTurn() { return turn; }
    public JSONObject getRequest() { return request; }
    public String getToolCallId() { return toolCallId; }
    public String getToolName() { return toolName; }
    public String getError() { return error; }
    public Map<String, Integer> getUsage() { return usage; }

    @Override
    public void setType(String type) { this.type = type; }
    public void setContent(String content) { this.content = content; }
    @Override
    public void setResponseId(String responseId) { this.responseId = responseId; }
    public void setTurn(int turn) { this.turn = turn; }
    public void setRequest(JSONObject request) { this.request = request; }
    public void setToolCallId(String toolCallId) { this.toolCallId = toolCallId; }
    public void setToolName(String toolName) { this.toolName = toolName; }
    public void setError(String error) { this.error = error; }
    public void setUsage(Map<String, Integer> usage) { this.usage = usage; }
}
