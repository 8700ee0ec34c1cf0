/*
 * Keeps credit records per chat ID in one shared, thread-safe map reached through getInstance;
 * blank IDs are ignored by every method.
 */
package com.huawei.snap.chat.cache;

import com.huawei.snap.chat.agent.codeagent.vo.CreditsVO;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 聊天积分缓存：chatId -> CreditsVO
 */
public class ChatCreditsCache {

    private static final ChatCreditsCache INSTANCE = new ChatCreditsCache();

    private final ConcurrentHashMap<String, CreditsVO> cache = new ConcurrentHashMap<>();

    private ChatCreditsCache() {
    }

    public static ChatCreditsCache getInstance() {
        return INSTANCE;
    }

    public void put(String chatId, CreditsVO credits) {
        // Blank IDs and null credits are skipped, because ConcurrentHashMap rejects null values; a
        // later put for the same ID replaces the earlier entry.
        if (StringUtils.isBlank(chatId) || credits == null) {
            return;
        }
        cache.put(chatId, credits);
    }

    public CreditsVO get(String chatId) {
        if (StringUtils.isBlank(chatId)) {
            return null;
        }
        // Returns null both for blank IDs and for IDs that were never stored or were already
        // removed.
        return cache.get(chatId);
    }

    public void remove(String chatId) {
        if (StringUtils.isBlank(chatId)) {
            return;
        }
        cache.remove(chatId);
    }
}
