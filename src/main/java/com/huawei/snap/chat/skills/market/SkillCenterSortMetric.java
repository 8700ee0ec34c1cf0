package com.huawei.snap.chat.skills.market;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 市场中心查询排序项
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillCenterSortMetric {
    /**
     * 排序指标，如下载量、更新时间
     */
    private String metric;

    /**
     * 排序方向：asc 或 desc
     */
    private String order;
}
