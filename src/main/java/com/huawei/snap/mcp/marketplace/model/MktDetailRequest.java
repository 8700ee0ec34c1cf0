package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Builder;
import lombok.Data;

/**
 * 插件市场-查询插件详情请求
 * 插件详情请求参数
 *
 */
@Data
@Builder
public class MktDetailRequest {
    /**
     * MCP 插件版本号
     */
    @JSONField(name = "version")
    private String version;

    /**
     * MCP插件发布者id
     */
    @JSONField(name = "publisherId")
    private String publisherId;
}
