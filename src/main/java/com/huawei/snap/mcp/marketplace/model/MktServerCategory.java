/*
 * A category entry read from the categories reply; id, name and nameEn take the keys named in
 * their annotations.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A marketplace category
 */
@Data
public class MktServerCategory {
    @JSONField(name = "id")
    private Integer id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "nameEn")
    private String nameEn;
}
