/*
 * Maps the marketplace's local and remote modes to integer codes, 0 and 1, read through getMode.
 */
package com.huawei.snap.mcp.marketplace.model;

/**
 * 插件市场模式枚举
 *
 */
public enum MktModeEnum {
    LOCAL(0),
    REMOTE(1);

    private final int mode;

    MktModeEnum(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
