/*
 * Keeps each session's AgentAllTokenInfoVO in a singleton, thread-safe map keyed by session id. A
 * put replaces the session's previous object. Blank ids are ignored on write and read as absent:
 * contains returns false and get returns null.
 */
package com.huawei.snap.chat.cache;

import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话令牌缓存类，用于存储sessionId与令牌信息的映射关系
 *
 */
public class SessionTokenCache {
    /**
     * 单例模式实例
     */
    private static final SessionTokenCache INSTANCE = new SessionTokenCache();

    /**
     * 缓存容器，key为sessionId，value为AgentAllTokenInfoVO
     */
    private final ConcurrentHashMap<String, AgentAllTokenInfoVO> cache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止外部实例化
     */
    private SessionTokenCache() {
        // 私有构造函数
    }

    /**
     * 获取单例实例
     *
     * @return SessionTokenCache实例
     */
    public static SessionTokenCache getInstance() {
        return INSTANCE;
    }

    /**
     * 添加或更新缓存
     *
     * @param sessionId      会话ID（key）
     * @param tokenInfoVO 令牌信息（value）
     */
    public void put(String sessionId, AgentAllTokenInfoVO tokenInfoVO) {
        // Null token info is refused, so contains and get agree: a present key always maps to a
        // non-null object.
        if (StringUtils.isBlank(sessionId) || tokenInfoVO == null) {
            return;
        }
        // The object reference is stored, so changes made to it after put are visible through get.
        cache.put(sessionId, tokenInfoVO);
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
        // Removing an id that was never stored leaves the map unchanged.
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
     * @return 对应的令牌信息，如果key不存在则返回null
     */
    public AgentAllTokenInfoVO get(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        // Null means no token info is recorded for this session, or the id was blank.
        return cache.get(sessionId);
    }
}
