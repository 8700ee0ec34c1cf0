package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 团队技能查询结果
 */
@Data
public class SkillSearchResponse {
    /**
     * 名称
     */
    private String name;

    /**
     * 发布者
     */
    private String publisher;
}
