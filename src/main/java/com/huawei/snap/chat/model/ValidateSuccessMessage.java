/*
 * Fastjson data model for a validation-success message: a type tag and flags wrap a nested value
 * that holds the question, selection info, an edit-history flag and an input-length report with
 * limits and current lengths. Each field's JSONField name sets its JSON key.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
public class ValidateSuccessMessage {
    @JSONField(name = "type")
    private String type;

    @JSONField(name = "value")
    private SelectedTextValue value;

    @JSONField(name = "reAnswerData")
    private String reAnswerData;

    @JSONField(name = "queryOptimize")
    private boolean queryOptimize;

    @Data
    @AllArgsConstructor
    public static class SelectedTextValue {
        /**
         * Declared as Object, so any JSON value or Java object can be carried here.
         */
        @JSONField(name = "question")
        private Object question;

        @JSONField(name = "selectionInfo")
        private SelectedTextMessage selectionInfo;

        @JSONField(name = "inputLengthValidate")
        private InputLengthValidate inputLengthValidate;

        @JSONField(name = "editHistory")
        private boolean editHistory;

    }

    /**
     * The only nested class here with a no-arg constructor, so it alone can be created empty and
     * then filled through the Lombok setters.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InputLengthValidate {
        @JSONField(name = "isValid")
        private boolean isValid;

        @JSONField(name = "isGlobalRefValid")
        private boolean isGlobalRefValid;

        @JSONField(name = "maxInputLength")
        private long maxInputLength;

        @JSONField(name = "maxGlobalRefLength")
        private long maxGlobalRefLength;

        @JSONField(name = "curInputLength")
        private long curInputLength;

        @JSONField(name = "curGlobalRefLength")
        private long curGlobalRefLength;

        @JSONField(name = "curRuleLength")
        private long curRuleLength;

    }
}
