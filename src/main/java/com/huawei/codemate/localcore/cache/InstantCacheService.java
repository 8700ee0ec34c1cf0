package com.huawei.codemate.localcore.cache;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instant query cache service
 */
public class InstantCacheService implements MetaCacheService {
    /**
     * Maps each trigger type to its own cache; every lookup assumes the trigger type was
     * registered, so an unknown one leads to a NullPointerException on the null cache.
     */
    private final HashMap<String, Cache<String, CacheItem>> fullCache;

    public InstantCacheService(HashMap<String, Cache<String, CacheItem>> cache) {
        this.fullCache = cache;
    }

    @Override
    public boolean checkTriggerType(String triggerType) {
        return this.fullCache.containsKey(triggerType);
    }

    /**
     * Query the cache, and use the correct scene match
     *
     * @param query query content
     * @param triggerType trigger type
     * @param lastKey last key
     * @param itemList items list
     * @param lastTriggerType last trigger type
     *
     * @return cache item
     */
    public CacheItem queryCache(String query, String triggerType, String lastKey, List<CacheItem> itemList,
        String lastTriggerType) {
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        // An exact hit counts only when it carries a non-empty snippet; an empty one falls through
        // to prefix matching.
        CacheItem generateResult = cache.getIfPresent(query);
        if (generateResult != null && !generateResult.getGeneratedSnippet().isEmpty()) {
            return generateResult;
        }
        // Prefix reuse applies only when the trigger type is unchanged since the previous query
        // and a previous result list exists.
        if (triggerType.equals(lastTriggerType) && itemList != null) {
            List<CacheItem> prefixList = queryPrefixList(query, lastKey, itemList);
            if (prefixList.size() != 0) {
                // The first match in list order wins.
                return prefixList.get(0);
            }
        }
        return null;
    }


    /**
     * find context.last.key.length + n words
     *
     * @param query Cur query
     * @param key still used
     * @param value service to generate.mostly be `meta + generatedSnippets`, and canbe subset
     *
     * @return update `query` and `cachedValue.generatedSnippets`. with **subset remained**. If not any, return null
     */
    public CacheItem queryPrefix(String query, String key, CacheItem value) {
        if (key.isEmpty() || value == null) {
            return null;
        }
        // The query must extend the key by no more than the snippet length, e.g. key "ab" with
        // snippet "cde" accepts queries of length 2 to 5.
        if (!(query.length() >= key.length()
            && query.length() <= key.length() + value.getGeneratedSnippet().length())) {
            return null;
        }
        // With key "ab", snippet "cde" and query "abc", this builds "abc", so the query has typed
        // one character of the snippet.
        String cachePrefix = key + value.getGeneratedSnippet().substring(0, query.length() - key.length());
        if (cachePrefix.equals(query)) {
            // The remaining snippet is what the user has not typed yet, "de" in the example; a
            // query equal to key plus the whole snippet leaves an empty remainder.
            String snippet = value.getGeneratedSnippet().substring(query.length() - key.length());
            // Updates a clone so the cached item keeps its full snippet.
            CacheItem newValue = value.clone();
            newValue.update(snippet, key, "");
            return newValue;
        }
        return null;
    }

    /**
     * Query the cache for an instant update and call it when querying the cached results
     *
     * @param query Cur query
     * @param key still used
     * @param itemList mostly service to generate.mostly be `meta + generatedSnippets`, and canbe subset
     * @return List of matched and updated `query` and `cachedValue.generatedSnippets`. Unmatched one is **not**
     *     returned. If not any, still return an empty but never null list.
     */
    public List<CacheItem> queryPrefixList(String query, String key, List<CacheItem> itemList) {
        // Never null; an empty list means nothing matched.
        List<CacheItem> updatedQueryResultList = new ArrayList<>();
        for (CacheItem cacheItem : itemList) {
            CacheItem queryResult = queryPrefix(query, key, cacheItem);
            if (queryResult != null) {
                updatedQueryResultList.add(queryResult);
            }
        }
        return updatedQueryResultList;
    }

    /**
     * Insert a local cache. Use pair mode
     *
     * @param key key
     * @param newCacheItem cache item
     * @param triggerType trigger type
     */
    @Override
    public void insertCache(String key, CacheItem newCacheItem, String triggerType) {
        // Throws a NullPointerException if the trigger type has no cache.
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        cache.put(key, newCacheItem);
    }

    @Override
    public void deleteKey(String key, String triggerType) {
        Cache<String, CacheItem> cache = this.fullCache.get(triggerType);
        cache.invalidate(key);
    }
}
