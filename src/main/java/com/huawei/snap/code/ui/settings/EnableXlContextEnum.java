/*
 * Maps the strings "true" and "false" to enable and disable.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum EnableXlContextEnum {
    enable("true"),
    disable("false");

    public String value;

    EnableXlContextEnum(String value) {
        this.value = value;
    }

    /**
     * Exact match only: "true" gives enable, while "TRUE" or null gives empty.
     */
    public static Optional<EnableXlContextEnum> from(String value) {
        for (EnableXlContextEnum option : values()) {
            if (option.value.equals(value)) {
                return Optional.of(option);
            }
        }
        return Optional.empty();
    }
}
