/*
 * fastjson writes this body with the key named in each JSONField. With @Builder and no constructor
 * annotation there is no public no-args constructor, so instances come from the builder.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Builder;
import lombok.Data;

/**
 * Report that a marketplace server was called
 */
@Data
@Builder
public class MktCallCompleteRequest {
    @JSONField(name = "manifestId")
    private String manifestId;

    @JSONField(name = "publisherId")
    private String publisherId;

    @JSONField(name = "userId")
    private String userId;

    @JSONField(name = "source")
    private String source;
}
