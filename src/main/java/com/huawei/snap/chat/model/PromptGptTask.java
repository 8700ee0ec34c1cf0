package com.huawei.snap.chat.model;

import java.util.ArrayList;

import lombok.Data;

/**
 * GPT 的任务（子 agent）
 */
@Data
public class PromptGptTask {
    /**
     * 任务名（agent id）
     */
    private String name;

    /**
     * 别名
     */
    private String alias;

    /**
     * 描述
     */
    private String description;

    /**
     * 支持的 IDE，null 表示全部
     */
    private ArrayList<String> supportedIde;

    /**
     * 顺序
     */
    private int taskOrder;
}
