/*
 * Maps the ways a user can answer a prompt to their camelCase JSON strings. A static table built
 * from every constant turns incoming strings back into constants for Jackson, and toString writes
 * the string out again.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ClineAskResponse {
    YES_BUTTON_CLICKED("yesButtonClicked"),
    NO_BUTTON_CLICKED("noButtonClicked"),
    MESSAGE_RESPONSE("messageResponse");

    private final String value;
    private static final Map<String, ClineAskResponse> valueMap = new HashMap<>();

    static {
        for (ClineAskResponse type : values()) {
            valueMap.put(type.value, type);
        }
    }

    ClineAskResponse(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ClineAskResponse fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        // An unknown or differently cased string, such as "YesButtonClicked", returns null instead
        // of throwing; only a null input throws.
        return valueMap.get(value);
    }

    /**
     * Jackson writes the camelCase string, so YES_BUTTON_CLICKED becomes "yesButtonClicked".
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
