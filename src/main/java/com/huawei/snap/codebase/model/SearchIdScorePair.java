package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存放id和分数的键值对
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SearchIdScorePair {
    /**
     * id
     */
    private long id;

    /**
     * 分数
     */
    private float score;
}
