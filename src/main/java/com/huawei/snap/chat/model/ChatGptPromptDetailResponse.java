package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 提示词详情响应
 *
 */
@Data
public class ChatGptPromptDetailResponse{

    /**
     * 提示词名字
     */
    private String name;
    /**
     * 提示词内容
     */
    private String expressions;
    /**
     * sceneId
     */
    private String sceneId;
    /**
     * sceneName
     */
    private String sceneName;
    /**
     * 步骤
     */
    private Integer step;
    /**
     * 场景类型
     */
    private Integer type;
    /**
     * 语言文件名
     */
    private String languageName;

    /**
     * 部门编码
     */
    private String deptCode;

    /**
     * 插件应用名
     */
    private String pluginAppName;

    /**
     * 产品线
     */
    private String productLine;

}
