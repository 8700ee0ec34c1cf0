/*
 * Filter part of a skill center search request, built with Lombok's builder; only ids has an
 * explicit JSON name, so source and labels use their field names as keys.
 */
package com.huawei.snap.chat.skills.market;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 市场中心查询过滤器
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillCenterFilterBy {
    private List<String> source;
    private List<String> labels;

    /**
     * skill id集合
     */
    @JSONField(name = "ids")
    private List<Long> ids;
}
