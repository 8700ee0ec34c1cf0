/*
 * Maps telemetry states to and from their lowercase JSON strings through a lookup table built once
 * when the enum loads.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum TelemetrySetting {
    UNSET("unset"),
    ENABLED("enabled"),
    DISABLED("disabled");

    private final String value;
    private static final Map<String, TelemetrySetting> valueMap;

    static {
        valueMap = new HashMap<>();
        for (TelemetrySetting type : values()) {
            valueMap.put(type.value, type);
        }
    }

    TelemetrySetting(String value) {
        this.value = value;
    }

    /**
     * The lookup is case-sensitive, so "enabled" yields ENABLED, but "Enabled" or any unknown
     * string yields null instead of an error; only null input throws.
     */
    @JsonCreator
    public static TelemetrySetting fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        return valueMap.get(value);
    }

    /**
     * Jackson writes each constant as its lowercase value.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
