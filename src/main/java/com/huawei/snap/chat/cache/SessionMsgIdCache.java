/*
 * Keeps a singleton, thread-safe map from a session id to one message id, and a later put replaces
 * the earlier one. Every method treats a blank session id as absent: put and remove ignore it,
 * contains returns false and get returns null.
 */
package com.huawei.snap.chat.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话消息ID缓存类，用于存储sessionId与msgId的映射关系
 *
 */
public class SessionMsgIdCache {
    /**
     * 单例模式实例
     */
    private static final SessionMsgIdCache INSTANCE = new SessionMsgIdCache();

    /**
     * 缓存容器，key为sessionId，value为msgId
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止外部实例化
     */
    private SessionMsgIdCache() {
        // 私有构造函数
    }

    /**
     * 获取单例实例
     *
     * @return SessionMsgIdCache实例
     */
    public static SessionMsgIdCache getInstance() {
        // The one instance is created eagerly at class load, and the private constructor keeps it
        // the only one, so every caller shares the same map.
        return INSTANCE;
    }

    /**
     * 添加或更新缓存
     *
     * @param sessionId ID（key）
     * @param msgId     消息ID（value）
     */
    public void put(String sessionId, String msgId) {
        // A blank message id is refused as well. A null from get therefore means nothing was
        // stored for the session, never a stored empty value.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(msgId)) {
            return;
        }
        // Overwrites any message id already held for this session.
        cache.put(sessionId, msgId);
    }

    /**
     * 移除缓存
     *
     * @param sessionId 会话ID（key）
     */
    public void remove(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        cache.remove(sessionId);
    }

    /**
     * 检查缓存是否包含指定key
     *
     * @param sessionId 会话ID（key）
     * @return 如果缓存中存在指定key，返回true；否则返回false
     */
    public boolean contains(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return false;
        }
        return cache.containsKey(sessionId);
    }

    /**
     * 根据key获取value
     *
     * @param sessionId 会话ID（key）
     * @return 对应的消息ID，如果key不存在则返回null
     */
    public String get(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        return cache.get(sessionId);
    }
}
