/*
 * On/off mode read back by from through exact string equality; text other than "on" or "off" gives
 * an empty Optional.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum RagMode {
    on("on"),
    off("off");

    public String value;

    RagMode(String value) {
        this.value = value;
    }

    public static Optional<RagMode> from(String value) {
        for (RagMode ragMode : values()) {
            if (ragMode.value.equals(value)) {
                return Optional.of(ragMode);
            }
        }
        return Optional.empty();
    }
}
