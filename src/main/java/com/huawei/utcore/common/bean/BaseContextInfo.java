/*
 * Project context carried as JSON through Gson; each field keeps its own JSON key, with utScene
 * read and written as "ut_scene".
 */
package com.huawei.utcore.common.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 项目基本信息
 *
 */
@Data
public class BaseContextInfo {
    @SerializedName("language")
    private String language;

    @SerializedName("ide")
    private String ide;

    @SerializedName("code")
    private String code;

    @SerializedName("ut_scene")
    private String utScene;
}
