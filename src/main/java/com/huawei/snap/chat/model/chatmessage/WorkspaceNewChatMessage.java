package com.huawei.snap.chat.model.chatmessage;

import com.alibaba.fastjson.annotation.JSONField;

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
    @JSONField(name = "folder_tree")
    private String folderTree;

    /**
     * 要生成的文件路径
     */
    @JSONField(name = "file_path")
    private String filePath;

    /**
     * 是否重新回答
     */
    private boolean reAnswer;

    /**
     * 菜单任务
     */
    private String menuTask;
}
