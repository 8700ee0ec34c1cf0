/*
 * Builds settings-operation envelopes through static factories, and every factory goes through one
 * private builder. Jackson leaves null fields out on both the envelope and the inner Value. A
 * success that has only a message therefore serializes as {type, value:{success:true, message}}.
 */
package com.huawei.snap.chat.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * 规则、自定义模型等设置操作的结果，以 {"type": 消息类型, "value": 结果} 发给页面
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleOperateResult {
    /**
     * 消息类型
     */
    private String type;

    /**
     * 结果
     */
    private Value value;

    /**
     * Makes a fresh Value on each call. success is a primitive, so it is always written, while a
     * null message or null data is dropped from the output.
     */
    private static RuleOperateResult of(String type, boolean success, String message, Object data) {
        RuleOperateResult result = new RuleOperateResult();
        result.type = type;
        result.value = new Value();
        result.value.setSuccess(success);
        result.value.setMessage(message);
        result.value.setData(data);
        return result;
    }

    public static RuleOperateResult success(String type, String message) {
        return of(type, true, message, null);
    }

    /**
     * When the second argument is a String, the compiler picks success(String, String) instead, so
     * the text ends up in message. Cast it to Object to reach this overload.
     */
    public static RuleOperateResult success(String type, Object data) {
        return of(type, true, null, data);
    }

    public static RuleOperateResult success(String type, String message, Object data) {
        return of(type, true, message, data);
    }

    /**
     * A failure carries data only when the three-argument form is used.
     */
    public static RuleOperateResult error(String type, String message) {
        return of(type, false, message, null);
    }

    public static RuleOperateResult error(String type, String message, Object data) {
        return of(type, false, message, data);
    }

    /**
     * 操作结果
     */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Value {
        /**
         * 是否成功
         */
        private boolean success;

        /**
         * 提示信息
         */
        private String message;

        /**
         * 数据
         */
        private Object data;
    }
}
