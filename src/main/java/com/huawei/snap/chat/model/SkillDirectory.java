package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技能目录：类型（system、user、project、team）、路径、状态文件名与顺序号
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SkillDirectory {
    /**
     * 目录类型
     */
    private String type;

    /**
     * 目录绝对路径
     */
    private String path;

    /**
     * 状态文件名，无则为空串
     */
    private String statusFile;

    /**
     * 顺序号
     */
    private int order;
}
