package com.huawei.codeelf.common.model;

import lombok.Data;

import java.util.List;

/**
 * Git repository information.
 */
@Data
public class GitInfo {
    /**
     * Repository URL.
     */
    private String repoUrl;

    /**
     * Repository path.
     */
    private String repoPath;

    /**
     * Repository name.
     */
    private String projectName;

    /**
     * Local repository path.
     */
    private String localRepoPath;

    /**
     * Remote name.
     */
    private String remoteName;

    /**
     * List of branch information.
     */
    private List<BranchInfo> branchInfos;

    /**
     * Current branch name.
     */
    private String currentBranchName;

    /**
     * Changed file name.
     */
    private String changedFileName;

    /**
     * Changed file path.
     */
    private String changedFilePath;

    /**
     * Language used by the repository.
     */
    private String language;
}
