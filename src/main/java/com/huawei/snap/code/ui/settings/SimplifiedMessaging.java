/*
 * Two-value switch whose constants hold "on" and "off"; from resolves a stored string to its
 * constant, and null or unknown text yields Optional.empty().
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum SimplifiedMessaging {
    on("on"),
    off("off");

    public String value;

    SimplifiedMessaging(String value) {
        this.value = value;
    }

    public static Optional<SimplifiedMessaging> from(String value) {
        for (SimplifiedMessaging simplifiedMessaging : values()) {
            if (simplifiedMessaging.value.equals(value)) {
                return Optional.of(simplifiedMessaging);
            }
        }
        return Optional.empty();
    }
}
