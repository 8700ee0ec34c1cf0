/*
 * Builds skill-operation envelopes through static factories that share one private builder. The id
 * and code variants first build a plain failure and then set one extra field on its Value. Jackson
 * leaves null fields out, so id and code appear only after they have been set.
 */
package com.huawei.snap.chat.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * 技能操作的结果，以 {"type": 消息类型, "value": 结果} 发给页面
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SkillOperateResult {
    /**
     * 消息类型
     */
    private String type;

    /**
     * 结果
     */
    private Value value;

    /**
     * success is a primitive and is always serialized. message and data disappear from the output
     * when they are null.
     */
    private static SkillOperateResult of(String type, boolean success, String message, Object data) {
        SkillOperateResult result = new SkillOperateResult();
        result.type = type;
        result.value = new Value();
        result.value.setSuccess(success);
        result.value.setMessage(message);
        result.value.setData(data);
        return result;
    }

    public static SkillOperateResult success(String type, String message) {
        return of(type, true, message, null);
    }

    /**
     * A String second argument binds to success(String, String) at compile time, so the text lands
     * in message. Cast it to Object to reach this overload.
     */
    public static SkillOperateResult success(String type, Object data) {
        return of(type, true, null, data);
    }

    public static SkillOperateResult success(String type, String message, Object data) {
        return of(type, true, message, data);
    }

    public static SkillOperateResult error(String type, String message) {
        return of(type, false, message, null);
    }

    public static SkillOperateResult error(String type, String message, Object data) {
        return of(type, false, message, data);
    }

    /**
     * 带技能id的失败结果
     *
     * @param type 消息类型
     * @param message 提示信息
     * @param id 技能id
     * @return 结果
     */
    public static SkillOperateResult errorWithId(String type, String message, String id) {
        // Builds the result through error, so success is false and the message matches a plain
        // failure. Setting the id is the only difference. For example, errorWithId(t, "not found",
        // "s1") gives value {success:false, message:"not found", id:"s1"}.
        SkillOperateResult result = error(type, message);
        result.value.setId(id);
        return result;
    }

    /**
     * 带错误码的失败结果
     *
     * @param type 消息类型
     * @param message 提示信息
     * @param code 错误码
     * @return 结果
     */
    public static SkillOperateResult errorWithCode(String type, String message, String code) {
        // Built the same way as errorWithId, but adds code. For example, errorWithCode(t,
        // "denied", "403") gives value {success:false, message:"denied", code:"403"}.
        SkillOperateResult result = error(type, message);
        result.value.setCode(code);
        return result;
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

        /**
         * 技能id
         */
        private String id;

        /**
         * 错误码
         */
        private String code;
    }
}
