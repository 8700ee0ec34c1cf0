package com.huawei.snap.chat.cache;

import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话 token 用量缓存：sessionId -> AgentAllTokenInfoVO
 */
public class TokenInfoCache {

    /**
     * A single process-wide instance; the ConcurrentHashMap allows access from several threads.
     */
    private static final TokenInfoCache INSTANCE = new TokenInfoCache();

    private final ConcurrentHashMap<String, AgentAllTokenInfoVO> cache = new ConcurrentHashMap<>();

    private TokenInfoCache() {
    }

    public static TokenInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * Blank session ids and null token info are dropped; a later put for the same id replaces the earlier one.
     */
    public void put(String sessionId, AgentAllTokenInfoVO tokenInfo) {
        if (StringUtils.isBlank(sessionId) || tokenInfo == null) {
            return;
        }
        cache.put(sessionId, tokenInfo);
    }

    public AgentAllTokenInfoVO get(String sessionId) {
        // A blank id returns null, the same as a missing entry.
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        return cache.get(sessionId);
    }

    public void remove(String sessionId) {
        // A blank id is ignored.
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        cache.remove(sessionId);
    }
}
