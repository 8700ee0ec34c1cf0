/*
 * A publisher entry from the publishers reply; its id is a Long, while category ids are Integer
 * and tag ids String.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A marketplace publisher
 */
@Data
public class MktServerPublisher {
    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "name")
    private String name;
}
