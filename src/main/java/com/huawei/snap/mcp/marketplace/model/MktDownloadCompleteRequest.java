/*
 * A builder-made body whose keys come from each JSONField; mcpId is sent under that name, while
 * the call report uses manifestId.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Builder;
import lombok.Data;

/**
 * Report that a marketplace server was installed
 */
@Data
@Builder
public class MktDownloadCompleteRequest {
    @JSONField(name = "mcpId")
    private String mcpId;

    @JSONField(name = "userId")
    private String userId;

    @JSONField(name = "source")
    private String source;
}
