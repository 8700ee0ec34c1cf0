package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件信息
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class FileInfo {
    /**
     * 文件路径（相对项目根目录）
     */
    private String filePath;

    /**
     * 文件内容，从数据库读出时为空
     */
    private String content;

    /**
     * 文件内容的SHA-256
     */
    private String hashCode;

    /**
     * 变更类型
     */
    private FileChangeType changeType;
}
