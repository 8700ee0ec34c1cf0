package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码库检索结果
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class CodebaseSearchResult {
    /**
     * 结果节点id
     */
    private String nodeId;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 内容
     */
    private String content;

    /**
     * 起始行
     */
    private int startLine;

    /**
     * 结束行
     */
    private int endLine;

    /**
     * 相关度分数
     */
    private float score;
}
