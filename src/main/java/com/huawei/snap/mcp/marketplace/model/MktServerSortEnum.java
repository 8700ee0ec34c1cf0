/*
 * Pairs each marketplace sort option with a lowercase string code, so COMMENT.getSort() returns
 * "comment".
 */
package com.huawei.snap.mcp.marketplace.model;

/**
 * 插件市场排序条件
 *
 */
public enum MktServerSortEnum {
    INSTALLATION("installation"),
    COMMENT("comment");

    private final String sort;

    MktServerSortEnum(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return sort;
    }
}
