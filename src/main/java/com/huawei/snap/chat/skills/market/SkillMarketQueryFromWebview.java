package com.huawei.snap.chat.skills.market;

import lombok.Data;

/**
 * 页面的技能市场查询
 */
@Data
public class SkillMarketQueryFromWebview {
    /**
     * 页码
     */
    private String pageNum;

    /**
     * 页大小
     */
    private String pageSize;

    /**
     * 来源
     */
    private Integer source;

    /**
     * 排序字段
     */
    private String sortMetric;

    /**
     * 排序方式
     */
    private String sortOrder;

    /**
     * 关键字
     */
    private String searchKeyword;
}
