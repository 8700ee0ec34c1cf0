/*
 * Kinds of message the page displays. Jackson writes each one as its string through toString and
 * reads it back with fromValue, which uses a map the static block builds from every constant.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面上展示的消息类型
 */
public enum ClineSay {
    TEXT("text"),
    MCP_SERVER_REQUEST_STARTED("mcp_server_request_started"),
    MCP_SERVER_RESPONSE("mcp_server_response");

    private final String value;
    private static final Map<String, ClineSay> valueMap = new HashMap<>();

    static {
        for (ClineSay type : ClineSay.values()) {
            valueMap.put(type.value, type);
        }
    }

    ClineSay(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ClineSay fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        // An unmatched string maps to null, so callers must check for it; null input throws
        // instead.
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
