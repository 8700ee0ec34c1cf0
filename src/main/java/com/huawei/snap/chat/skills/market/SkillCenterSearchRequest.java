/*
 * Body of a skill center search, made of page number and size, an optional filter, sort metrics
 * and a keyword; fastjson writes it with snake_case keys and Lombok's builder creates it.
 */
package com.huawei.snap.chat.skills.market;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 市场中心检索请求
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillCenterSearchRequest {
    /**
     * The page number and page size are primitives, so they are 0 when not set.
     */
    @JSONField(name = "page_num")
    private int pageNum;
    @JSONField(name = "page_size")
    private int pageSize;
    @JSONField(name = "filter_by")
    private SkillCenterFilterBy filterBy;
    @JSONField(name = "sort_by")
    private List<SkillCenterSortMetric> sortBy;
    @JSONField(name = "search_keyword")
    private String searchKeyword;
}
