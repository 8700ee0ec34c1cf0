/*
 * Represents one entry of a file listing, serialized with snake_case names. The two factories zero
 * the field that does not apply, so a directory reports a size of 0 and a file reports a count of
 * 0.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.listfile;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileSystemItem {
    /** 相对于目标目录的路径 */
    @JSONField(name = "path")
    private String path;

    /** 是否是目录 */
    @JSONField(name = "directory")
    private boolean directory;

    /** 文件大小（字节），目录为 0 */
    @JSONField(name = "file_size")
    private long fileSize;

    /** 目录下的文件数量，文件为 0 */
    @JSONField(name = "file_count")
    private int fileCount;

    /**
     * A directory's fileSize is always 0L, whatever the directory contains.
     */
    public static FileSystemItem directory(String path, int fileCount) {
        return new FileSystemItem(path, true, 0L, fileCount);
    }

    public static FileSystemItem file(String path, long fileSize) {
        return new FileSystemItem(path, false, fileSize, 0);
    }
}
