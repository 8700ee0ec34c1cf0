package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码分块：文件中的一段内容及其向量
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Chunk {
    /**
     * 向量，解析后为空，嵌入后填入
     */
    private float[] vector;

    /**
     * 文件路径（相对项目根目录）
     */
    private String filePath;

    /**
     * 分块内容
     */
    private String content;

    /**
     * 起始行，从1开始
     */
    private int startLine;

    /**
     * 结束行，包含
     */
    private int endLine;
}
