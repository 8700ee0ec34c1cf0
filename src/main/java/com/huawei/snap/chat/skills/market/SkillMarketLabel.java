/*
 * Holds one skill label in Chinese and English plus its key; each field has matching fastjson and
 * Jackson annotations, so both libraries use the same snake_case names.
 */
package com.huawei.snap.chat.skills.market;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 表示远程技能标签的视图对象，用于标记和分类技能。
 */
@Data
public class SkillMarketLabel {
    @JSONField(name = "label_zh")
    @JsonProperty("label_zh")
    private String labelZh;

    @JSONField(name = "label_en")
    @JsonProperty("label_en")
    private String labelEn;

    @JSONField(name = "label_key")
    @JsonProperty("label_key")
    private String labelKey;
}
