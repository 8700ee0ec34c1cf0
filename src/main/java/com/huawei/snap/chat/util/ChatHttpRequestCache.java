/*
 * Remembers the trace ids of recently sent chat requests and recently parsed responses in two
 * static insertion-ordered sets, each capped at ten entries. Callers can check by id whether a
 * request was already sent or its response already handled. The add methods evict the oldest id
 * before inserting when a set is full, and the lookups are plain membership tests.
 */
package com.huawei.snap.chat.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * chat http request cache
 * 用于同一个窗口id发送相同id的请求/响应
 *
 */
public class ChatHttpRequestCache {
    // 缓存10条，超过时移除最早的一条
    private static final Set<String> HAS_PARSE_RESPONSE_ID_CACHE
        = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Uses the same ten-entry, oldest-first eviction as the response cache, applied by
     * addRequestId.
     */
    private static final Set<String> REQUEST_TRACE_CACHE = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * 判断请求id是否发送响应
     *
     * @param traceId traceId
     * @return 是否发送响应，如果发送则返回true
     */
    public static boolean hadParseResponse(String traceId) {
        return HAS_PARSE_RESPONSE_ID_CACHE.contains(traceId);
    }

    /**
     * 判断请求id是否发送请求
     *
     * @param traceId traceId
     * @return 是否发送请求，如果发送则返回true
     */
    public static boolean hadSendRequest(String traceId) {
        return REQUEST_TRACE_CACHE.contains(traceId);
    }

    /**
     * 添加已解析响应的id
     *
     * @param traceId traceId
     */
    public static void addResponseId(String traceId) {
        synchronized (HAS_PARSE_RESPONSE_ID_CACHE) {
            // The size check, eviction and insert all happen under the set's own lock, so
            // concurrent adds cannot push it past ten; the LinkedHashSet iterator yields the
            // earliest insertion first. Re-adding an id that is already present does not move it,
            // and at ten entries the oldest entry is still evicted first.
            if (HAS_PARSE_RESPONSE_ID_CACHE.size() >= 10) {
                String oldestId = HAS_PARSE_RESPONSE_ID_CACHE.iterator().next();
                HAS_PARSE_RESPONSE_ID_CACHE.remove(oldestId);
            }
            HAS_PARSE_RESPONSE_ID_CACHE.add(traceId);
        }
    }

    /**
     * 添加请求id
     *
     * @param traceId traceId
     */
    public static void addRequestId(String traceId) {
        synchronized (REQUEST_TRACE_CACHE) {
            // Same rule as addResponseId: at ten entries the earliest request id is removed before
            // the new one is added, all under the set's lock.
            if (REQUEST_TRACE_CACHE.size() >= 10) {
                String oldestId = REQUEST_TRACE_CACHE.iterator().next();
                REQUEST_TRACE_CACHE.remove(oldestId);
            }
            REQUEST_TRACE_CACHE.add(traceId);
        }
    }
}
