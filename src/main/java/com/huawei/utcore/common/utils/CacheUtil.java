/*
 * Stores cache entries as strings in the IDE properties store through ConfigUtil, and reads them
 * back by parsing the stored text as JSON into ConfigCache with Constant.GSON.
 */
package com.huawei.utcore.common.utils;

import com.huawei.utcore.common.bean.ConfigCache;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * 缓存
 */
public class CacheUtil {
    /**
     * 写缓存
     *
     * @param key         键
     * @param configCache 对象
     */
    public static void setCache(String key, String configCache) {
        // A null key or value is ignored, so any value stored earlier stays in place.
        if (key == null || configCache == null) {
            return;
        }
        ConfigUtil.setValue(key, configCache);
    }

    /**
     * 读缓存
     *
     * @param key 键
     * @return 对象
     */
    public static Optional<ConfigCache> getCache(String key) {
        String data = ConfigUtil.getValue(key);
        // 首次使用没有缓存
        if (StringUtils.isNotBlank(data)) {
            // Blank or absent data gives an empty Optional, so callers must store the JSON form of
            // a ConfigCache for it to be read back.
            return Optional.of(Constant.GSON.fromJson(data, ConfigCache.class));
        }
        return Optional.empty();
    }
}
