package com.huawei.utcore.go.agent.model;

import lombok.Data;

/**
 * 分支信息
 *
 */
@Data
public class BranchInfo {
    /**
     * 分支名称（不带远程仓库前缀）
     */
    private String name;
    /**
     * 是否为当前分支
     */
    private boolean current;
}
