/*
 * Stores "on" or "off" per constant; from looks up the constant matching a saved string exactly
 * and returns an empty Optional when none matches, including null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

/**
 * 行间代码补全
 *
 */
public enum ChooseModelLine {
    on("on"),
    off("off");

    public String value;

    ChooseModelLine(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelLine> from(String value) {
        for (ChooseModelLine chooseModelLine : values()) {
            if (chooseModelLine.value.equals(value)) {
                return Optional.of(chooseModelLine);
            }
        }
        return Optional.empty();
    }
}
