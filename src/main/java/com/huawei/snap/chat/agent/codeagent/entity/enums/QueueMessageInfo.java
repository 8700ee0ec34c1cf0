/*
 * Bundles the data for the head entry of a queue: a model id, a poll task id, two fastjson arrays
 * for context and message parts, and two flags for answering and question-submitted state. The
 * arrays are stored and returned by reference, so a change made through a getter's result is
 * visible to every holder of this object.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * 队列队头信息对象，封装为QueueMessageInfo
 */
@Data
public class QueueMessageInfo {
    private String modelId;
    private String pollTaskId;
    private JSONArray contextList;
    private JSONArray partsArray;


    private boolean isAnswering;

    private boolean isQuestionSubmit;
        public QueueMessageInfo() {}

    /**
     * This constructor leaves both flags false, so a new entry counts as neither answering nor
     * submitted until setAnswering or setQuestionSubmit runs.
     */
    public QueueMessageInfo(String modelId, String pollTaskId, JSONArray contextList, JSONArray partsArray) {
        this.modelId = modelId;
        this.pollTaskId = pollTaskId;
        this.contextList = contextList;
        this.partsArray = partsArray;
    }


    public String getModelId() {
        return modelId;
    }

    public String getPollTaskId() {
        return pollTaskId;
    }

    public JSONArray getContextList() {
        return contextList;
    }

    public JSONArray getPartsArray() {
        return partsArray;
    }
    public boolean isAnswering() {
        return isAnswering;
    }

    public boolean isQuestionSubmit() {
        return isQuestionSubmit;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setPollTaskId(String pollTaskId) {
        this.pollTaskId = pollTaskId;
    }

    public void setContextList(JSONArray contextList) {
        this.contextList = contextList;
    }

    public void setPartsArray(JSONArray partsArray) {
        this.partsArray = partsArray;
    }

    public void setAnswering(boolean isAnswering) {
        this.isAnswering = isAnswering;
    }

    public void setQuestionSubmit(boolean isQuestionSubmit) {
        this.isQuestionSubmit = isQuestionSubmit;
    }
}
