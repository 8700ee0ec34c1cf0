/*
 * Keeps a singleton map from a session id to its parent session id, used to walk a chain of
 * sessions up to its root. put, get, remove and contains treat blank ids as absent, and removeAll
 * drops a batch of ids. getRootParentSessionId follows parent links recursively. It stops at a
 * session with no parent, at a blank id, or after MAX_DEPTH steps, so a cycle in the links cannot
 * recurse without end.
 */
package com.huawei.snap.chat.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 父会话ID缓存类，用于存储父会话ID与当前会话ID的映射关系
 *
 */
public class ParentSessionIdCache {
    private static final Logger log = LoggerFactory.getLogger(ParentSessionIdCache.class);

    /**
     * 单例模式实例
     */
    private static final ParentSessionIdCache INSTANCE = new ParentSessionIdCache();

    /**
     * 缓存容器，key为sessionId，value为parentSessionId
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止外部实例化
     */
    private ParentSessionIdCache() {
        // 私有构造函数
    }

    /**
     * 获取单例实例
     *
     * @return ParentSessionIdCache实例
     */
    public static ParentSessionIdCache getInstance() {
        return INSTANCE;
    }

    /**
     * 添加或更新缓存
     *
     * @param sessionId     会话ID（key）
     * @param parentSessionId 父会话ID（value）
     */
    public void put(String sessionId, String parentSessionId) {
        // Blank parents are refused, so every stored link points to a real id. The root walk
        // treats a missing entry as the end of the chain.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(parentSessionId)) {
            return;
        }
        cache.put(sessionId, parentSessionId);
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
     * @return 对应的父会话ID，如果key不存在则返回null
     */
    public String get(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        return cache.get(sessionId);
    }

    /**
     * 批量移除缓存
     *
     * @param accumulatedSessionIds 待移除的 sessionId 集合
     */
    public void removeAll(Set<String> accumulatedSessionIds) {
        // A null set is a no-op. ConcurrentHashMap.remove throws on a null key, so the set itself
        // must not contain null.
        if (accumulatedSessionIds == null) {
            return;
        }
        for (String key : accumulatedSessionIds) {
            cache.remove(key);
        }
    }

    /**
     * 根据当前会话ID向上递归遍历获取最根父会话ID。
     * 如果当前会话没有父会话，则返回当前会话ID本身。
     *
     * @param sessionId 当前会话ID
     * @return 最根父会话ID
     */
    public String getRootParentSessionId(String sessionId) {
        // Example with entries c→b and b→a: the walk from "c" finds b at depth 0 and a at depth 1,
        // finds no parent for a at depth 2, and returns "a". A session with no entry returns
        // itself.
        return getRootParentSessionId(sessionId, 0);
    }

    /** 递归遍历父会话链的最大深度，防止循环引用导致栈溢出 */
    private static final int MAX_DEPTH = 50;

    private String getRootParentSessionId(String sessionId, int depth) {
        // Depth is checked before the lookup, so lookups run at depths 0 through 50 before giving
        // up. The id returned here is just the one reached at that point: for a cycle a→b→a
        // starting at a, that is b.
        if (depth > MAX_DEPTH) {
            log.warn("getRootParentSessionId exceeded max depth {}, sessionId: {}", MAX_DEPTH, sessionId);
            return sessionId;
        }
        // Blank input, including null, is returned unchanged, so the public method returns null
        // for null.
        if (StringUtils.isBlank(sessionId)) {
            return sessionId;
        }
        String parent = cache.get(sessionId);
        if (StringUtils.isBlank(parent)) {
            return sessionId;
        }
        return getRootParentSessionId(parent, depth + 1);
    }
}
