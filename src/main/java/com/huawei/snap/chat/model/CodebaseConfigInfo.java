package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * codebase 配置项取值范围
 */
@Data
public class CodebaseConfigInfo {
    /**
     * 当前值
     */
    private int current;

    /**
     * 最大值
     */
    private int max;

    /**
     * 最小值
     */
    private int min;
}
