/*
 * Holds a Git repository URL and a branch name as a mutable bean. The accessors are written out by
 * hand, and Lombok's @Data adds equals, hashCode and toString over both fields.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import lombok.Data;

/**
 * Git仓库地址与分支信息，封装为GitDetails对象
 */
@Data
public class GitDetails {
    private String gitUrl;
    private String branch;
    public GitDetails() {}

    public GitDetails(String gitUrl, String branch) {
        this.gitUrl = gitUrl;
        this.branch = branch;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public String getBranch() {
        return branch;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }
}
