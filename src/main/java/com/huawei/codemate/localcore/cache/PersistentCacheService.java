package com.huawei.codemate.localcore.cache;

import com.google.common.cache.Cache;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent query cache service
 */

public class PersistentCacheService implements MetaCacheService {
    private static final Logger log = LoggerFactory.getLogger(PersistentCacheService.class);

    private final HashMap<String, Cache<String, CacheItem>> fullCache;

    /**
     * Minimum similarity of both the above and following text, applied via
     * getFileSimilarityDegree.
     */
    private static final double SIMILARITY_THRESHOLD = 0.8;

    /**
     * Stricter threshold applied to the text near the cursor.
     */
    private static final double SIMILARITY_THRESHOLD_NEAR = 0.95;


    public PersistentCacheService(HashMap<String, Cache<String, CacheItem>> cache) {
        this.fullCache = cache;
    }

    @Override
    public boolean checkTriggerType(String triggerType) {
        return this.fullCache.containsKey(triggerType);
    }

    @Override
    public void insertCache(String key, CacheItem content, String triggerType) {
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        cache.put(key, content);
    }


    /**
     *  Calculate the similarity between query content and cache items
     *
     * @param aboveText prefix
     * @param followingText suffix
     * @param content cache item
     * @return similarity degree (Both values of the above and following texts are used as the minimum values)
     */
    public double getFileSimilarityDegree(String aboveText, String followingText, CacheItem content) {
        double aboveSimilarityDegree = CacheTools.getSurrondingTextsSimilarity(aboveText, content.getAboveText());
        double followingSimilarityDegree =
            CacheTools.getSurrondingTextsSimilarity(followingText, content.getFollowingText());
        // Taking the minimum means both sides must be similar for a hit.
        return Math.min(aboveSimilarityDegree, followingSimilarityDegree);
    }

    /**
     *  Query the cache. Use the sentence similarity and the cached document content,
     *  and return the similar results if they are larger than the similarity threshold
     *
     * @param aboveText last text
     * @param followingText next text
     * @param triggerType trigger type
     * @return cache item
     */
    public CacheItem querySimilarCacheItem(String aboveText, String followingText, String triggerType) {
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        // The lookup key is the recent words of the above text, so different files ending in the
        // same words share an entry.
        CacheItem queryItem = cache.getIfPresent(CacheTools.getRecentWords(aboveText));
        if (queryItem != null) {
            log.info("[Cache]Hit cache last words:{}", aboveText);
            String nearText = CacheTools.getNearText(aboveText, followingText);
            // If the text already ends with the cached snippet, spaces normalised, it has been
            // inserted already and suggesting it again would duplicate it.
            if (CacheTools.replaceSpace(aboveText + " ")
                .endsWith(CacheTools.replaceSpace(queryItem.getGeneratedSnippet() + " "))) {
                return null;
            }
            // 普通相似度 <= 阈值
            if (CacheTools.getSurrondingTextsSimilarity(queryItem.getNearText(), nearText) <= SIMILARITY_THRESHOLD_NEAR
                // 文件相似度 <= 阈值
                || getFileSimilarityDegree(aboveText, followingText, queryItem) <= SIMILARITY_THRESHOLD) {
                return null;
            }
        }
        // Null on a miss as well as on a rejected hit.
        return queryItem;
    }

    @Override
    public void deleteKey(String key, String triggerType) {
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        cache.invalidate(key);
    }
}
