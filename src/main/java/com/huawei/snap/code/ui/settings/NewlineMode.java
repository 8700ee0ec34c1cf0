/*
 * On/off mode; from walks both constants and returns the one whose text equals the input, or an
 * empty Optional for any other string.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum NewlineMode {
    on("on"),
    off("off");

    public String value;

    NewlineMode(String value) {
        this.value = value;
    }

    public static Optional<NewlineMode> from(String value) {
        for (NewlineMode newlineMode : values()) {
            if (newlineMode.value.equals(value)) {
                return Optional.of(newlineMode);
            }
        }
        return Optional.empty();
    }
}
