package com.huawei.snap.dotting.model;

import com.huawei.codemate.localcore.cache.CacheItem;

/**
 * A cached completion that keeps the request record it was reported with, so an answer served from
 * the cache is reported like the original one.
 */
public class CacheItemWithDotting extends CacheItem {
    /**
     * Set once in the constructor and kept with the cached answer, so a cache hit is reported like
     * the original request.
     */
    private final RequestInfo requestInfo;

    /**
     * The first eight arguments go to CacheItem in the same order; requestInfo is the only extra
     * state this subclass adds.
     */
    public CacheItemWithDotting(String answerId, String generatedSnippet, String language, String chatSessionId,
        String aboveText, String followingText, String extensionId, String extensionVersion, RequestInfo requestInfo) {
        super(answerId, generatedSnippet, language, chatSessionId, aboveText, followingText, extensionId,
            extensionVersion);
        this.requestInfo = requestInfo;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }
}
