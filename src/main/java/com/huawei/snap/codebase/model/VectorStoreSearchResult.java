package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 向量库检索结果：记录id、余弦相似度和对应分块
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class VectorStoreSearchResult {
    /**
     * 记录id
     */
    private long id;

    /**
     * 分数
     */
    private float score;

    /**
     * 分块
     */
    private Chunk payload;
}
