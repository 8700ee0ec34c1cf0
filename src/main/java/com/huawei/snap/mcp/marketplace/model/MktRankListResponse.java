package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * Marketplace reply: code 200 on success, with the ranks.
 */
@Data
public class MktRankListResponse {
    /**
     * A missing code reads 0, which is not success.
     */
    @JSONField(name = "code")
    private int code;

    @JSONField(name = "message")
    private String message;

    @JSONField(name = "data")
    private List<MktServerRank> data;
}
