package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * A marketplace rank list with its servers
 */
@Data
public class MktServerRank {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "rankType")
    private String rankType;

    /**
     * Servers of this rank, in the same shape as a query page's servers.
     */
    @JSONField(name = "data")
    private List<MktServerData> data;

    /**
     * Which rank lists are asked for: the index page ones or the full ones
     */
    public enum RankRangeEnum {
        DEFAULT,
        MORE
    }
}
