/*
 * Maps each flex alignment option to the ArkTS name that getName returns; BETWEEN gives
 * SpaceBetween.
 */
package com.huawei.snap.chat.ux.enums;

/**
 * ArkTSFlexAlignSetting枚举类
 */

public enum FlexAlign {
    START("Start"),
    CENTER("Center"),
    END("End"),
    BETWEEN("SpaceBetween");

    private final String name;

    FlexAlign(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
