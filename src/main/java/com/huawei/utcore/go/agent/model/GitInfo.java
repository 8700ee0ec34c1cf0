package com.huawei.utcore.go.agent.model;

import lombok.Data;

import java.util.List;

/**
 * git信息
 *
 */
@Data
public class GitInfo {
    /**
     * 远程仓库url
     */
    private String repoUrl;
    /**
     * 远程仓库路径，如：项目路径+project路径
     */
    private String repoPath;
    /**
     * 项目名称
     */
    private String projectName;
    /**
     * 本地仓库路径
     */
    private String localRepoPath;
    /**
     * 远程仓库名称
     */
    private String remoteName;
    /**
     * 分支信息
     */
    private List<BranchInfo> branchInfos;
    /**
     * 当前分支名称
     */
    private String currentBranchName;
    /**
     * 变更文件名称
     */
    private String changedFileName;
    /**
     * 变更文件路径
     */
    private String changedFilePath;
    /**
     * 仓库编程语言
     */
    private String language;
}
