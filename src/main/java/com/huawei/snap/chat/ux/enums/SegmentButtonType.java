package com.huawei.snap.chat.ux.enums;

/**
 * SegmentButton 类型
 */

public enum SegmentButtonType {
    /**
     * 页签
     */

    TAB,

    /**
     * 胶囊
     */

    CAPSULE
}
