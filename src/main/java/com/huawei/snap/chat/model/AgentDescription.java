/*
 * Binds an agent description from JSON: an "llm" string and a "human" object whose human_zh_cn and
 * human_en_us keys fill camel-case fields via JSONField.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 智能体描述
 */
@Data
public class AgentDescription {
    @JSONField(name = "llm")
    private String llm;

    @JSONField(name = "human")
    private Human human;

    @Data
    public static class Human {
        @JSONField(name = "human_zh_cn")
        private String humanZhCn;

        @JSONField(name = "human_en_us")
        private String humanEnUs;
    }
}
