package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 规则查询
 */
@Data
public class RuleSearchRequest {
    /**
     * 仓库地址
     */
    private String gitUrl;
}
