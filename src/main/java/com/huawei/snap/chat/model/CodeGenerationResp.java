/*
 * Streamed code-completion reply. It adds timing data, the scene and the edit-suggestion fields to
 * the shared stream fields of CommonStreamResponse, and each field is mapped from the snake_case
 * JSON key named on it.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.dotting.model.CodeCompletionTime;

/**
 * 代码补全对象
 */
public class CodeGenerationResp extends CommonStreamResponse {
    /**
     * 耗时
     */
    @JSONField(name = "time_trace")
    private CodeCompletionTime codeCompletionTime;

    /**
     * 场景
     */
    @JSONField(name = "scene")
    private String scene;

    /**
     * 是否是编辑建议，true-是，false-否
     */
    @JSONField(name = "is_edit_suggestion")
    private Boolean isEditSuggestion = false;

    /**
     * 编辑建议id
     */
    @JSONField(name = "edit_suggestion_id")
    private String editSuggestionId;

    public CodeCompletionTime getCodeCompletionTime() {
        return codeCompletionTime;
    }

    public String getScene() {
        return scene;
    }

    /**
     * Reads false when the JSON had no is_edit_suggestion key, because the field starts as false;
     * it returns null only after setIsEditSuggestion(null).
     */
    public Boolean getIsEditSuggestion() {
        return isEditSuggestion;
    }

    public String getEditSuggestionId() {
        return editSuggestionId;
    }

    public void setCodeCompletionTime(CodeCompletionTime codeCompletionTime) {
        this.codeCompletionTime = codeCompletionTime;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Accepts null, which replaces the false default.
     */
    public void setIsEditSuggestion(Boolean editSuggestion) {
        isEditSuggestion = editSuggestion;
    }

    public void setEditSuggestionId(String editSuggestionId) {
        this.editSuggestionId = editSuggestionId;
    }
}
