package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 技能
 */
@Data
public class Skill {
    /**
     * 名称
     */
    private String name;

    /**
     * 类型
     */
    private String type;

    /**
     * 路径
     */
    private String path;

    /**
     * 位置
     */
    private String location;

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
     * 修改时间
     */
    private String lastModifyTime;

    /**
     * 是否开启
     */
    private boolean open;
}
