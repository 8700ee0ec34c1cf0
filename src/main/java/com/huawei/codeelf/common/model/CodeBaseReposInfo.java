/*
 * Describes one repository entry whose fields fastjson maps to snake_case keys.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

@Data
public class CodeBaseReposInfo {
    // git远程仓库地址
    @JSONField(name = "repo_url")
    private String repoUrl;

    // 代码库所在的分支名称
    @JSONField(name = "branch")
    private String branch;

    // fork仓库的url
    @JSONField(name = "fork_repo_url")
    private String forkRepoUrl = "";

    // 代码库的关联分支名称列表
    @JSONField(name = "relative_branches")
    private List<String> relativeBranches;
}
