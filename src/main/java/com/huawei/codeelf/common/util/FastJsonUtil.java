package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on JSON and SSE text.
 */
public final class FastJsonUtil {
    private static final String SSE_DATA_PREFIX = "data:";

    private FastJsonUtil() {
    }

    /**
     * Whether the text is one JSON object; never throws and logs nothing.
     */
    public static boolean isValidJsonObjectWithoutLog(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            // An array or a bare value parses but is not a JSONObject, so it gives false; any
            // parse error also ends in false.
            return JSON.parse(text) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the line is a whole SSE data line: "data:" followed by a JSON object that parses, or by a payload that
     * is no JSON object (such as "[DONE]"); not when the object is cut (the rest comes in the next read).
     */
    public static boolean isValidSseMessageFormat(String line) {
        // Leading spaces are allowed because the line is trimmed before the prefix check.
        if (line == null || !line.trim().startsWith(SSE_DATA_PREFIX)) {
            return false;
        }
        String payload = line.trim().substring(SSE_DATA_PREFIX.length()).trim();
        // "data: [DONE]" gives true because it doesn't start with "{"; "data: {"a":" gives false
        // because the object is incomplete.
        return !payload.startsWith("{") || isValidJsonObjectWithoutLog(payload);
    }
}
