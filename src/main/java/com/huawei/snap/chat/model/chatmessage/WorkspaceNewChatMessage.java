package com.huawei.snap.chat.model.chatmessage;

import lombok.Data;

/**
 * 新建工程消息
 */
@Data
public class WorkspaceNewChatMessage {
    /**
     * 消息类型
     */
    private String type;

    /**
     * 问题
     */
    private String value;

    /**
     * 目录树
     */
    private String folderTree;

    /**
     * 是否重新回答
     */
    private boolean reAnswer;

    /**
     * 菜单任务
     */
    private String menuTask;

    /**
     * 文件路径
     */
    private String filePath;
}
