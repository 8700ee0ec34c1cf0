/*
 * Carries one chunk of a streamed chat reply as fastjson maps it: each JSON key named in a
 * @JSONField lands in the matching field, and the shared stream fields (text, token counts, ids,
 * errors) come from CommonStreamResponse. Beyond the text, a chunk may bring stage progress,
 * knowledge-base references, related questions, a conversation title, a compressed message,
 * long-term memory data, per-model outputs and a delta. Each getter and setter reads or writes one
 * field with no checks. A field whose key is absent from the JSON stays null, or false for the
 * primitive flag.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.snap.llm.entity.Delta;

import java.util.List;

/**
 * 聊天流式返回模型
 */
public class ChatStreamResponse extends CommonStreamResponse {
    /**
     * 队列消息JsonObject
     */
    @JSONField(name = "custom_extra_info")
    private JSONObject customExtraInfo;

    /**
     * 阶段信息
     */
    @JSONField(name = "stage")
    private List<Stage> stages;

    /**
     * 队列返回知识库数组
     */
    @JSONField(name = "rag_references")
    private JSONArray ragReferences;

    /**
     * 相关问题
     */
    @JSONField(name = "related_question_answer")
    private List<String> relatedQuestionAnswer;

    /**
     * 主题名称
     */
    @JSONField(name = "title")
    private String title;

    /**
     * 压缩消息
     */
    @JSONField(name = "compress_message")
    private String compressMessage;

    /**
     * 模型是否自动切换
     */
    @JSONField(name = "is_model_auto_switched")
    private boolean isModelAutoSwitched;

    /**
     * 模型名称
     */
    @JSONField(name = "model_name")
    private String modelName;

    /**
     * Declared again here, separate from the base class's private model field; the getModel and
     * setModel overrides below use this one, so they never touch the base field for this class.
     */
    @JSONField(name = "model")
    private String model;

    /**
     * 长期记忆信息
     */
    @JSONField(name = "long_term_memory_info")
    private LongTermMemoryInfo longTermMemoryInfo;

    /**
     * 回复消息id
     */
    @JSONField(name = "response_message_id")
    private String responseMessageId;

    /**
     * 警告文本
     */
    @JSONField(name = "text_warn")
    private String warnText;

    private List<ModelOutPut> output;

    /**
     * 查询优化
     */
    @JSONField(name = "query_optimize")
    private Boolean queryOptimize;

    /**
     * 脱敏提示
     */
    @JSONField(name = "desensitizeHint")
    private String desensitizeHint;

    /**
     * Also unannotated, so it is read from and written to the key delta.
     */
    private Delta delta;

    public JSONObject getCustomExtraInfo() {
        return customExtraInfo;
    }

    public List<Stage> getStages() {
        return stages;
    }

    public JSONArray getRagReferences() {
        return ragReferences;
    }

    public List<String> getRelatedQuestionAnswer() {
        return relatedQuestionAnswer;
    }

    public String getTitle() {
        return title;
    }

    public String getCompressMessage() {
        return compressMessage;
    }

    /**
     * Backed by a primitive, so it reads false when the key is absent, unlike the nullable Boolean
     * queryOptimize.
     */
    public boolean isModelAutoSwitched() {
        return isModelAutoSwitched;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Overrides the base accessor, so callers holding a CommonStreamResponse reference still get
     * this class's model value.
     */
    @Override
    public String getModel() {
        return model;
    }

    public LongTermMemoryInfo getLongTermMemoryInfo() {
        return longTermMemoryInfo;
    }

    public String getResponseMessageId() {
        return responseMessageId;
    }

    public String getWarnText() {
        return warnText;
    }

    public List<ModelOutPut> getOutput() {
        return output;
    }

    /**
     * May return null when the stream sent no query_optimize key, so unboxing it directly can
     * throw NullPointerException.
     */
    public Boolean getQueryOptimize() {
        return queryOptimize;
    }

    public String getDesensitizeHint() {
        return desensitizeHint;
    }

    public Delta getDelta() {
        return delta;
    }

    public void setCustomExtraInfo(JSONObject customExtraInfo) {
        this.customExtraInfo = customExtraInfo;
    }

    public void setStages(List<Stage> stages) {
        this.stages = stages;
    }

    public void setRagReferences(JSONArray ragReferences) {
        this.ragReferences = ragReferences;
    }

    public void setRelatedQuestionAnswer(List<String> relatedQuestionAnswer) {
        this.relatedQuestionAnswer = relatedQuestionAnswer;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompressMessage(String compressMessage) {
        this.compressMessage = compressMessage;
    }

    public void setModelAutoSwitched(boolean modelAutoSwitched) {
        isModelAutoSwitched = modelAutoSwitched;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Writes only the field declared in this class and leaves CommonStreamResponse's own model
     * unchanged.
     */
    @Override
    public void setModel(String model) {
        this.model = model;
    }

    public void setLongTermMemoryInfo(LongTermMemoryInfo longTermMemoryInfo) {
        this.longTermMemoryInfo = longTermMemoryInfo;
    }

    public void setResponseMessageId(String responseMessageId) {
        this.responseMessageId = responseMessageId;
    }

    public void setWarnText(String warnText) {
        this.warnText = warnText;
    }

    public void setOutput(List<ModelOutPut> output) {
        this.output = output;
    }

    public void setQueryOptimize(Boolean queryOptimize) {
        this.queryOptimize = queryOptimize;
    }

    public void setDesensitizeHint(String desensitizeHint) {
        this.desensitizeHint = desensitizeHint;
    }

    public void setDelta(Delta delta) {
        this.delta = delta;
    }
}
