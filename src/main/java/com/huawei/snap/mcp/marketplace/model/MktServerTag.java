/*
 * A tag entry used both by the tags reply and by each server's tagList; its id is a String, unlike
 * the Integer category id.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A marketplace tag
 */
@Data
public class MktServerTag {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "nameEn")
    private String nameEn;
}
