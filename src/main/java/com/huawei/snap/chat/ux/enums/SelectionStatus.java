/*
 * Represents an on or off switch state; isOn gives true for ON and false for OFF.
 */
package com.huawei.snap.chat.ux.enums;

/**
 * 开关的枚举类
 */

public enum SelectionStatus {
    /**
     * 开
     */

    ON(true),

    /**
     * 关
     */

    OFF(false);

    private final boolean isOn;

    SelectionStatus(boolean isOn) {
        this.isOn = isOn;
    }

    public boolean isOn() {
        return isOn;
    }
}
