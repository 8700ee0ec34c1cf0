/*
 * Keeps a singleton, thread-safe map that holds one assistant message id per session id, and each
 * put replaces the last. Blank session ids and blank message ids are never stored. Blank lookups
 * return null from get and false from contains.
 */
package com.huawei.snap.chat.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 当前轮助手消息ID缓存，记录 sessionId -> assistantMsgId 的映射。
 *
 */
public class TurnAssistantMsgIdCache {
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance, so all
     * callers share one map.
     */
    private static final TurnAssistantMsgIdCache INSTANCE = new TurnAssistantMsgIdCache();

    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    private TurnAssistantMsgIdCache() {
    }

    public static TurnAssistantMsgIdCache getInstance() {
        return INSTANCE;
    }

    public void put(String sessionId, String assistantMsgId) {
        // Refusing a blank message id means a non-null get result is always a non-blank id.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(assistantMsgId)) {
            return;
        }
        cache.put(sessionId, assistantMsgId);
    }

    public String get(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        return cache.get(sessionId);
    }

    public void remove(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        // Removing an absent session id is a no-op, so it is harmless to call more than once.
        cache.remove(sessionId);
    }

    public boolean contains(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return false;
        }
        return cache.containsKey(sessionId);
    }
}
