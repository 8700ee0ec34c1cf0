package com.huawei.snap.chat.mcp.entities;

import lombok.Data;

/**
 * 任务历史
 */
@Data
public class HistoryItem {
    /**
     * id
     */
    private String id;

    /**
     * 任务
     */
    private String task;

    /**
     * 时间
     */
    private long ts;

    /**
     * 大小
     */
    private int size;

    /**
     * 影子仓库工作区
     */
    private String shadowGitConfigWorkTree;
}
