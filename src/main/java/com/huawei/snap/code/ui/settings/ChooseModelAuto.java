/*
 * Holds on/off values; from compares the input with each constant's value using equals, so "ON" or
 * null yields an empty Optional rather than an error.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

/**
 * 自动模型开关
 *
 */
public enum ChooseModelAuto {
    on("on"),
    off("off");

    public String value;

    ChooseModelAuto(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelAuto> from(String value) {
        for (ChooseModelAuto choosemodelauto : values()) {
            if (choosemodelauto.value.equals(value)) {
                return Optional.of(choosemodelauto);
            }
        }
        return Optional.empty();
    }
}
