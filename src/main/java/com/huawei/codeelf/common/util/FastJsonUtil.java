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
            return JSON.parse(text) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the line is an SSE data line ("data:" followed by the payload).
     */
    public static boolean isValidSseMessageFormat(String line) {
        return line != null && line.trim().startsWith(SSE_DATA_PREFIX);
    }
}
