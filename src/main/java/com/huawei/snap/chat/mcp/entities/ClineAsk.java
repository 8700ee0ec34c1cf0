/*
 * Three kinds of page message that wait for a user answer. Jackson writes each one as its wire
 * string and reads it back through fromValue, which looks it up in a map filled once when the enum
 * loads.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面上等待用户回答的消息类型
 */
public enum ClineAsk {
    FOLLOWUP("followup"),
    PLAN_MODE_RESPONSE("plan_mode_response"),
    USE_MCP_SERVER("use_mcp_server");

    private final String value;
    private static final Map<String, ClineAsk> valueMap = new HashMap<>();

    static {
        for (ClineAsk type : ClineAsk.values()) {
            valueMap.put(type.value, type);
        }
    }

    ClineAsk(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ClineAsk fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        // An unknown string yields null rather than an exception; only null input throws.
        return valueMap.get(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
