package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * 命令产出的文件
 */
@Data
public class ArtifactVO {
    /**
     * id
     */
    private String id;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 内容
     */
    private String content;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 大小
     */
    private long size;

    /**
     * 路径
     */
    private String path;

    /**
     * 状态
     */
    private String status;

    /**
     * 动作
     */
    private String action;
}
