/*
 * Data holder for one skill as returned by the skill center, with Lombok generating accessors and
 * fastjson mapping snake_case JSON keys onto camelCase fields.
 */
package com.huawei.snap.chat.skills.market;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * 市场中心定义的 skill 数据结构
 *
 */
@Data
public class SkillCenterRemoteSkill {
    @JSONField(name = "skill_id")
    private Long skillId;
    @JSONField(name = "skill_name")
    private String skillName;
    @JSONField(name = "license")
    private String license;
    @JSONField(name = "name_en")
    private String nameEn;
    /**
     * English and Chinese names, descriptions and help texts are kept as separate fields rather
     * than as one localized value.
     */
    @JSONField(name = "name_zh")
    private String nameZh;
    @JSONField(name = "description_en")
    private String descriptionEn;
    @JSONField(name = "description_zh")
    private String descriptionZh;
    /**
     * The version, source and labels fields have no JSONField annotation, so they map to keys with
     * the same names.
     */
    private String version;

    /**
     * skill 来源
     **/
    private Integer source;
    @JSONField(name = "source_url")
    private String sourceUrl;
    private List<String> labels;
    @JSONField(name = "created_time")
    private String createdTime;
    @JSONField(name = "updated_time")
    private String updatedTime;
    @JSONField(name = "created_by")
    private String createdBy;
    @JSONField(name = "updated_by")
    private String updatedBy;
    @JSONField(name = "help_zh")
    private String helpZh;
    @JSONField(name = "help_en")
    private String helpEn;
}
