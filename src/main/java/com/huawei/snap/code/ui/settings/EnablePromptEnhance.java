/*
 * Unlike the on/off settings, these constants carry "true" and "false"; from("true") returns
 * enable, from("false") returns disable, anything else is empty.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum EnablePromptEnhance {
    enable("true"),
    disable("false");

    public String value;

    EnablePromptEnhance(String value) {
        this.value = value;
    }

    public static Optional<EnablePromptEnhance> from(String value) {
        for (EnablePromptEnhance e : values()) {
            if (e.value.equals(value)) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }
}
