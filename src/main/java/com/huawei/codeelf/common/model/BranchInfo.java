package com.huawei.codeelf.common.model;

import lombok.Data;

/**
 * A branch of the repository and whether it is the one checked out.
 */
@Data
public class BranchInfo {
    private String name;

    /**
     * For this boolean Lombok names the getter isCurrent.
     */
    private boolean current;
}
