package com.huawei.snap.chat.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 单轮积分临时缓存类
 * <p>
 * 用于缓存单轮积分，key=session_id，value=积分。
 * 支持累加模式：同一会话的多次单轮积分会累加。
 * </p>
 *
 */
public class SingleCreditsCache {

    /**
     * 单例模式实例
     */
    private static final SingleCreditsCache INSTANCE = new SingleCreditsCache();

    /**
     * 缓存容器：key=session_id，value=累计积分
     */
    private final ConcurrentHashMap<String, Double> cache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数
     */
    private SingleCreditsCache() {}

    /**
     * 获取单例实例
     */
    public static SingleCreditsCache getInstance() {
        return INSTANCE;
    }
    
    /**
     * 累加积分到指定 session_id
     * <p>
     * 如果同一 session_id 已有积分值，则累加；否则直接存入。
     * </p>
     * 
     * @param session_id 会话ID
     * @param credits 要累加的积分
     */
    public void accumulate(String session_id, double credits) {
        if (StringUtils.isBlank(session_id)) {
            return;
        }
        // Atomic per key: credits 1.5 then 2.0 for one session leave 3.5, even under concurrent
        // calls. Negative credits reduce the total.
        cache.merge(session_id, credits, Double::sum);
    }
    
    /**
     * 获取指定 session_id 的积分值
     * 
     * @param session_id 会话ID
     * @return 积分值，不存在返回 0.0
     */
    public double get(String session_id) {
        if (StringUtils.isBlank(session_id)) {
            return 0.0;
        }
        // Absence and a stored zero both read as 0.0; use contains to distinguish them.
        return cache.getOrDefault(session_id, 0.0);
    }
    
    /**
     * 移除指定 session_id 的缓存
     * 
     * @param session_id 会话ID
     */
    public void remove(String session_id) {
        // Resets accumulation, so the next accumulate starts the session again from its credits
        // alone.
        if (StringUtils.isBlank(session_id)) {
            return;
        }
        cache.remove(session_id);
    }
    
    /**
     * 检查是否包含指定 session_id
     * 
     * @param session_id 会话ID
     * @return true-已包含，false-不包含
     */
    public boolean contains(String session_id) {
        if (StringUtils.isBlank(session_id)) {
            return false;
        }
        return cache.containsKey(session_id);
    }
    
    /**
     * 清空所有缓存
     */
    public void clear() {
        cache.clear();
    }
}
