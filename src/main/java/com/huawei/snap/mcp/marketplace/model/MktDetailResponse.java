package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Marketplace reply: code 200 on success, with the server detail.
 */
@Data
public class MktDetailResponse {
    /**
     * A missing code reads 0, which is not success.
     */
    @JSONField(name = "code")
    private int code;

    @JSONField(name = "message")
    private String message;

    @JSONField(name = "data")
    private MktServerDetail data;
}
