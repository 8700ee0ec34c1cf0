package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Marketplace reply to a server query: code 200 on success, with one page of servers and the total.
 */
@lombok.Data
public class MktQueryResponse {
    @JSONField(name = "code")
    private int code;

    @JSONField(name = "message")
    private String message;

    /**
     * This Data is the nested page class, which is why the lombok annotation is written out in
     * full.
     */
    @JSONField(name = "data")
    private Data data;

    /**
     * One page of servers
     */
    @lombok.Data
    public static class Data {
        /**
         * Boxed, so a missing total stays null instead of 0.
         */
        @JSONField(name = "total")
        private Integer total;

        @JSONField(name = "data")
        private List<MktServerData> data;
    }
}
