package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Marketplace reply: code 200 on success, with whether the report was taken.
 */
@Data
public class MktDownloadCompleteResponse {
    @JSONField(name = "code")
    private int code;

    @JSONField(name = "message")
    private String message;

    /**
     * Primitive boolean, so a missing data field reads false.
     */
    @JSONField(name = "data")
    private boolean data;
}
