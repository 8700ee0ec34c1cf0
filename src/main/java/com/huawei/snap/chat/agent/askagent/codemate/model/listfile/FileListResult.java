/*
 * Holds the entries of one file listing and whether the listing stopped at a limit, serialized by
 * fastjson as "items" and "hit_limit".
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.listfile;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件列表结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileListResult {
    @JSONField(name = "items")
    private List<FileSystemItem> items;

    @JSONField(name = "hit_limit")
    private boolean hitLimit;
}
