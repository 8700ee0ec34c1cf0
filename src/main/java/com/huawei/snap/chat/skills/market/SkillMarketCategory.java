package com.huawei.snap.chat.skills.market;

import lombok.Data;

import java.util.List;

/**
 * 技能市场分类查询结果：分类即标签
 *
 */
@Data
public class SkillMarketCategory {
    /**
     * 结果码
     */
    private Integer code;

    /**
     * 结果信息
     */
    private String message;

    /**
     * 分类列表
     */
    private List<SkillMarketLabel> data;
}
