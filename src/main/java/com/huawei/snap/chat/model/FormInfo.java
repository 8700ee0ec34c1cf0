package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 规则/技能表单信息
 */
@Data
public class FormInfo {
    /**
     * id
     */
    private String id;

    /**
     * 名称
     */
    private String name;

    /**
     * 原名称
     */
    private String originName;

    /**
     * 描述
     */
    private String description;

    /**
     * 内容
     */
    private String content;

    /**
     * 指令
     */
    private String instruction;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 来源
     */
    private String source;

    /**
     * 触发方式
     */
    private String triggerType;

    /**
     * 作者
     */
    private String author;

    /**
     * 发布者
     */
    private String publisher;

    /**
     * 是否开启
     */
    private boolean open;
}
