package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.nio.file.Path;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Glob file matching result
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class GlobResult {
    /**
     * List of matching file paths
     * Sorted by modification time in descending order (newest files first)
     */
    @JSONField(name = "matched_files")
    private List<Path> matchedFiles;

    /**
     * Number of ignored files (due to ignore rules)
     */
    @JSONField(name = "ignored_count")
    private int ignoredCount;

    /**
     * Result descriptive message
     */
    @JSONField(name = "message")
    private String message;
}
