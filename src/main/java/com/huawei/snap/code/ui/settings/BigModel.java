/*
 * On/off switch kept as the strings "on" and "off"; from scans the constants in order and returns
 * the one whose value equals the input, else empty.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum BigModel {
    on("on"),
    off("off");

    public String value;

    BigModel(String value) {
        this.value = value;
    }

    public static Optional<BigModel> from(String value) {
        for (BigModel bigModel : values()) {
            if (bigModel.value.equals(value)) {
                return Optional.of(bigModel);
            }
        }
        return Optional.empty();
    }
}
