package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 技能中心查询结果
 */
@Data
public class HcXCenterSearchResponse {
    /**
     * id
     */
    private String id;

    /**
     * 名称
     */
    private String name;

    /**
     * 文件 md5
     */
    private String file_md5;
}
