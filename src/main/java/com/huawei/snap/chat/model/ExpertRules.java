package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 专家规则
 */
@Data
public class ExpertRules {
    /**
     * id
     */
    private String id;

    /**
     * 名称
     */
    private String name;

    /**
     * 级别
     */
    private String level;

    /**
     * 内容
     */
    private String content;

    /**
     * 匹配方式
     */
    private String matchMode;

    /**
     * 来源
     */
    private String source;
}
