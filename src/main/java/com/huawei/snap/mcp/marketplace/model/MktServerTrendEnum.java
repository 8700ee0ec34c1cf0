/*
 * Pairs each marketplace listing type with a string code equal to its constant name, so
 * LATEST.getTrend() returns "LATEST".
 */
package com.huawei.snap.mcp.marketplace.model;

/**
 * 插件市场资源类型
 *
 */
public enum MktServerTrendEnum {
    FEATURED("FEATURED"),
    OFFICIAL("OFFICIAL"),
    LATEST("LATEST");

    private final String trend;


    MktServerTrendEnum(String trend) {
        this.trend = trend;
    }

    public String getTrend() {
        return trend;
    }
}
