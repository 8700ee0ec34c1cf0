/*
 * Immutable record of a task's file count and start times, with a duration estimate of one second
 * per file fixed at construction.
 */
package com.huawei.codemate.codebase.entity;

import java.time.LocalDateTime;

import lombok.Getter;

@Getter
public class ProgressTask {
    private final String taskId;
    private final LocalDateTime startTime; // may be supplied by the caller
    private final LocalDateTime realStartTime; // always the construction time
    private final int totalFiles;
    private final long estimatedDurationSeconds; // one second per file

    public ProgressTask(String taskId, int totalFiles) {
        this.taskId = taskId;
        this.startTime = LocalDateTime.now();
        this.totalFiles = totalFiles;
        this.realStartTime = LocalDateTime.now();
        // For example, 120 files give an estimate of 120 seconds.
        this.estimatedDurationSeconds = totalFiles;
    }

    /**
     * Lets a caller backdate startTime while realStartTime still records when this object was
     * built.
     */
    public ProgressTask(String taskId, int totalFiles, LocalDateTime localDateTime) {
        this.taskId = taskId;
        this.startTime = localDateTime;
        this.totalFiles = totalFiles;
        this.realStartTime = LocalDateTime.now();
        this.estimatedDurationSeconds = totalFiles;
    }
}
