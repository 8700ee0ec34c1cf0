/*
 * Mirrors one code-base branch record as JSON: creation and update audit fields, the branch's
 * identifiers and language, its latest task, its latest successful task, and three task-state
 * flags. Fastjson maps each field to its snake_case key, and Lombok @Data generates getters,
 * setters, equals, hashCode and toString.
 */
package com.huawei.snap.codebasecore.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class CodeBaseKernelBranch {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "creator")
    private String creator;

    @JSONField(name = "create_time")
    private String createTime;

    @JSONField(name = "modifier")
    private String modifier;

    @JSONField(name = "update_time")
    private String updateTime;

    /**
     * A primitive, so a missing deleted_flag key leaves it false rather than null.
     */
    @JSONField(name = "deleted_flag")
    private boolean deletedFlag;

    @JSONField(name = "codebase_id")
    private String codebaseId;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "source")
    private String source;

    @JSONField(name = "domain_id")
    private String domainId;

    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "branch_name")
    private String branchName;

    @JSONField(name = "language")
    private String language;

    /** 最近一次任务 */
    @JSONField(name = "last_task_id")
    private String lastTaskId;

    @JSONField(name = "last_task_status")
    private String lastTaskStatus;

    @JSONField(name = "last_task_create_time")
    private String lastTaskCreateTime;

    /** 最近一次"成功完成"的任务 */
    @JSONField(name = "last_success_task_id")
    private String lastSuccessTaskId;

    @JSONField(name = "last_success_time")
    private String lastSuccessTime;

    @JSONField(name = "last_success_commit_id")
    private String lastSuccessCommitId;

    @JSONField(name = "last_success_total_chunks")
    private String lastSuccessTotalChunks;

    /**
     * Unlike the string chunk and byte totals beside it, the file total is an int, so a missing
     * key reads as 0 and looks the same as zero files.
     */
    @JSONField(name = "last_success_total_files")
    private int lastSuccessTotalFiles;

    @JSONField(name = "last_success_total_size_bytes")
    private String lastSuccessTotalSizeBytes;

    // —— 任务状态布尔位 ——
    @JSONField(name = "task_running")
    private boolean taskRunning;
    @JSONField(name = "task_completed")
    private boolean taskCompleted;
    @JSONField(name = "task_failed")
    private boolean taskFailed;
}
