package com.huawei.utcore.common.utils;

import java.util.Map;

/**
 * Static helpers only; not instantiated.
 */
public class MapUtil {
    private MapUtil() {
    }

    /**
     * Value of the key as text, null when the map or the value is absent.
     */
    public static String getString(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        // Other values become their String.valueOf text, so 3 gives "3".
        return value == null ? null : String.valueOf(value);
    }
}
