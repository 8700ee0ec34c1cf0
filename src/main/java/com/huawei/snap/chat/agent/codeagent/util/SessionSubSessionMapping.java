package com.huawei.snap.chat.agent.codeagent.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话与子会话映射管理类
 * <p>
 * 使用HashMap + HashSet实现，不考虑线程安全
 * </p>
 */
public class SessionSubSessionMapping {
    // 日志记录器实例
    private static final Logger log = LoggerFactory.getLogger(SessionSubSessionMapping.class);

    /**
     * 会话到子会话的映射
     * Key: sessionId
     * Value: 子会话ID集合
     */
    private final Map<String, Set<String>> sessionToSub;

    /**
     * 子会话到会话的映射（反向查找）
     * Key: subSessionId
     * Value: sessionId
     */
    private final Map<String, String> subToSession;

    /**
     * 构造函数
     */
    public SessionSubSessionMapping() {
        this.sessionToSub = new HashMap<>();
        this.subToSession = new HashMap<>();
    }

    /**
     * 添加会话-子会话映射
     *
     * @param mainSessionId 会话ID
     * @param subSessionId    子会话ID
     */
    public void putMapping(String mainSessionId, String subSessionId) {
        if (mainSessionId == null || subSessionId == null) {
            log.info("mainSessionId and subSessionId cant null");
            return;
        }

        // Skips only when both IDs are already known, without checking they belong together.
        // Adding a known sub ID under a new main ID puts it in the new set and repoints its
        // reverse entry, but the old main's set still holds it.
        if(sessionToSub.containsKey(mainSessionId) && subToSession.containsKey(subSessionId)){
            return;
        }

        // 添加到会话->子会话映射
        createOrAddSubAgentSet(mainSessionId, subSessionId);

        // 添加到子会话->会话反向映射
        subToSession.put(subSessionId, mainSessionId);
    }

    private void createOrAddSubAgentSet(String mainSessionId, String subSessionId) {
        if(sessionToSub.containsKey(mainSessionId)){
            // 如果sessionId已存在，使用已存在的set并添加新的subSessionId
            this.sessionToSub.get(mainSessionId).add(subSessionId);
        }else{
            // 如果sessionId不存在，创建新的set并设置值
            Set<String> subAgentSet = new HashSet<>();
            subAgentSet.add(subSessionId);
            this.sessionToSub.put(mainSessionId, subAgentSet);
        }
    }

    /**
     * 根据会话ID获取子会话
     *
     * @param sessionId 会话ID
     * @return 子会话ID集合（如果不存在返回null）
     */
    public Set<String> getSubSessionIds(String sessionId) {
        // Returns the live internal set, so caller changes alter the mapping; returns null for an
        // unknown ID.
        return sessionToSub.get(sessionId);
    }

    /**
     * 根据子会话ID获取会话ID
     *
     * @param subSessionId 子会话ID
     * @return 会话ID（如果不存在返回null）
     */
    public String getMainSessionId(String subSessionId) {
        return subToSession.get(subSessionId);
    }

    /**
     * 根据子会话ID删除反向映射
     *
     * @param subSessionId 子会话ID
     * @return 被删除映射对应的会话ID（如果不存在返回null）
     */
    public String removeBySubSessionId(String subSessionId) {
        // Only the reverse entry is removed; the sub ID stays in its main session's set, so
        // getSubSessionIds still lists it afterwards.
        return subToSession.remove(subSessionId);
    }

    /**
     * 检查是否包含指定的会话ID
     *
     * @param sessionId 会话ID
     * @return 是否存在
     */
    public boolean containsSessionId(String sessionId) {
        return sessionToSub.containsKey(sessionId);
    }

    /**
     * 检查是否包含指定的子会话ID
     *
     * @param subSessionId 子会话ID
     * @return 是否存在
     */
    public boolean containsSubSessionId(String subSessionId) {
        return subToSession.containsKey(subSessionId);
    }

    /**
     * 获取映射数量
     *
     * @return 映射数量
     */
    public int size() {
        // Counts main sessions, not pairs: one session with three sub-sessions gives 1.
        return sessionToSub.size();
    }


    /**
     * 清空所有映射
     */
    public void clear() {
        sessionToSub.clear();
        subToSession.clear();
    }
}
