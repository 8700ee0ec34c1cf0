/*
 * Retrieval modes, each carrying the display text that from() matches and toString() returns.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseRetrievalOptions {
    off("off"),
    local_snippet_only("local snippet only");
    public String value;

    ChooseRetrievalOptions(String value) {
        this.value = value;
    }

    /**
     * The match is exact and case-sensitive: "local snippet only" gives local_snippet_only, while
     * null or "Off" gives empty.
     */
    public static Optional<ChooseRetrievalOptions> from(String value) {
        for (ChooseRetrievalOptions option : values()) {
            if (option.value.equals(value)) {
                return Optional.of(option);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return value;
    }
}
