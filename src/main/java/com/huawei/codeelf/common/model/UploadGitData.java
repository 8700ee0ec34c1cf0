package com.huawei.codeelf.common.model;

import lombok.Data;

@Data
public class UploadGitData {
    /**
     * 提交的 commit id
     */
    private String commitId;

    /**
     * Ai 生成被采纳的代码行数
     */
    private int acceptLines;

    /**
     * 本次 commit 变更的代码总数
     */
    private int totalCommitLines;

    /**
     * 构造方法
     *
     * @param commitId        提交的 commit id
     * @param acceptLines     Ai 生成被采纳的代码行数
     * @param totalCommitLines 本次 commit 变更的代码总数
     */
    public UploadGitData(String commitId, int acceptLines, int totalCommitLines) {
        // Values are stored as given, with no check that acceptLines stays at or below
        // totalCommitLines or that either is non-negative.
        this.commitId = commitId;
        this.acceptLines = acceptLines;
        this.totalCommitLines = totalCommitLines;
    }
}
