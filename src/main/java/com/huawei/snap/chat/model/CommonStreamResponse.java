/*
 * Shared base for streamed model replies: it holds the common fields fastjson fills from each
 * chunk, such as type, ids, the text, token counts, the model, error data and the delta flag.
 * Subclasses add their own fields on top, and ChatStreamResponse overrides the model accessors.
 * Each getter and setter copies its field straight through with no checks.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 公共Response属性抽离
 */
public class CommonStreamResponse {
    /**
     * 类型
     */
    private String type;

    /**
     * id
     */
    private String id;

    /**
     * 队列返回信息
     */
    private String text;

    /**
     * 当前消息token数量
     */
    @JSONField(name = "completion_tokens")
    private int completionTokens;

    /**
     * 提示信息
     */
    private String prompt;

    /**
     * 当前提问信息token
     */
    @JSONField(name = "prompt_tokens")
    private int promptTokens;

    /**
     * 全部消息Token
     */
    @JSONField(name = "total_tokens")
    private Integer totalTokens;

    /**
     * 使用模型标识名称
     */
    private String model;

    /**
     * 聊天id
     */
    @JSONField(name = "chat_id")
    private String chatId;

    /**
     * 提示id
     */
    @JSONField(name = "prompt_id")
    private String promptId;
    /**
     * 错误码
     */
    @JSONField(name = "error_code")
    private String errorCode;

    /**
     * rag返回数据
     */
    @JSONField(name = "rag_flywheel")
    private JSONArray ragFlywheel;

    /**
     * 错误信息
     */
    @JSONField(name = "error_msg")
    private String errorMsg;

    /**
     * 错误详情
     */
    @JSONField(name = "error_detail")
    private JSONObject errorDetail;

    /**
     * 详细信息
     */
    @JSONField(name = "details")
    private String details;

    /**
     * 响应id
     */
    @JSONField(name = "response_id")
    private String responseId;

    /**
     * 是否增量响应
     */
    @JSONField(name = "is_delta_response")
    private boolean isDeltaResponse;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Backed by an int, so a chunk with no completion_tokens key reads 0 rather than null.
     */
    public int getCompletionTokens() {
        return completionTokens;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Likewise reads 0 when prompt_tokens is missing.
     */
    public int getPromptTokens() {
        return promptTokens;
    }

    /**
     * Boxed, so unlike the two counts above it is null when total_tokens is absent; it is not
     * computed from them.
     */
    public Integer getTotalTokens() {
        return totalTokens;
    }

    /**
     * ChatStreamResponse overrides this and returns its own model field instead of this one.
     */
    public String getModel() {
        return model;
    }

    public String getChatId() {
        return chatId;
    }

    public String getPromptId() {
        return promptId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Holds the rag_flywheel array as parsed, with no typed element model.
     */
    public JSONArray getRagFlywheel() {
        return ragFlywheel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * error_detail is kept as a raw JSONObject, while error_code and error_msg are plain strings.
     */
    public JSONObject getErrorDetail() {
        return errorDetail;
    }

    public String getDetails() {
        return details;
    }

    public String getResponseId() {
        return responseId;
    }

    /**
     * Returns the is_delta_response flag, which is false when the key is absent.
     */
    public boolean isDeltaResponse() {
        return isDeltaResponse;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    public void setTotalTokens(Integer totalTokens) {
        this.totalTokens = totalTokens;
    }

    /**
     * ChatStreamResponse overrides this setter, so on its instances this field is not written.
     */
    public void setModel(String model) {
        this.model = model;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setPromptId(String promptId) {
        this.promptId = promptId;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRagFlywheel(JSONArray ragFlywheel) {
        this.ragFlywheel = ragFlywheel;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setErrorDetail(JSONObject errorDetail) {
        this.errorDetail = errorDetail;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public void setDeltaResponse(boolean deltaResponse) {
        isDeltaResponse = deltaResponse;
    }
}
