/*
 * Two-state setting stored as "on" or "off"; from maps a stored string back to its constant by
 * exact, case-sensitive match, otherwise empty.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum AddToChatMode {
    on("on"),
    off("off");

    public String value;

    AddToChatMode(String value) {
        this.value = value;
    }

    public static Optional<AddToChatMode> from(String value) {
        for (AddToChatMode v : values()) {
            if (v.value.equals(value)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }
}
