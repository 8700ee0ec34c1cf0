package com.huawei.snap.codebase.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件解析结果
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ParsedFileResult {
    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 文件哈希
     */
    private String hashCode;

    /**
     * 分块
     */
    private List<Chunk> chunks;
}
