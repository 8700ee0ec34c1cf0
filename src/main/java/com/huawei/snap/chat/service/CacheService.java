/*
 * Stores a key/value pair, sent as one JSON string, into LocalCacheUtils setting properties, and
 * reads values back by key, through one lazily created shared instance.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.LocalCacheUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheService {
    private static final Logger log = LoggerFactory.getLogger(CacheService.class);
    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * pass the unsynchronized null check in getInstance.
     */
    private static volatile CacheService instance;

    public static CacheService getInstance() {
        if (instance == null) {
            synchronized (CacheService.class) {
                if (instance == null) {
                    instance = new CacheService();
                }
            }
        }
        return instance;
    }

    public void saveToCache(String message) {
        try {
            // Blank input is ignored, and a parse or storage failure is only logged, so the caller
            // gets no signal that nothing was stored.
            if (StringUtils.isNotBlank(message)) {
                JSONObject jsonObject = JSONObject.parseObject(message);
                // Only the top-level "key" and "value" string fields are used; other fields in the
                // message are only logged.
                String key = jsonObject.getString("key");
                String value = jsonObject.getString("value");
                LocalCacheUtils.setSettingProperty(key, value);
                log.info("[saveToCache] message ==> {}", JSONObject.toJSONString(jsonObject, true));
            }
        } catch (Exception ex) {
            log.error("[saveToCache] error ==> {}", ex);
        }
    }

    public String getCacheByKey(String key) {
        return LocalCacheUtils.getSettingProperty(key);
    }
}
