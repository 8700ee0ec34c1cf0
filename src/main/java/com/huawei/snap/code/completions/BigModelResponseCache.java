/*
 * Keeps up to 200 completion responses keyed by the submitted request, in a size-bounded Guava
 * cache that evicts entries once the limit is passed. Lookups depend on the request type's equals
 * and hashCode.
 */
package com.huawei.snap.code.completions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.snap.code.completions.model.CompletionResponse;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;

public class BigModelResponseCache {
    Cache<SubmitCompletionRequest, CompletionResponse> cache;

    public BigModelResponseCache() {
        cache = CacheBuilder.newBuilder().maximumSize(200).build();
    }

    public void put(SubmitCompletionRequest request, CompletionResponse bigModelRet) {
        cache.put(request, bigModelRet);
    }

    /**
     * 获取缓存
     *
     * @param request 请求
     * @return 返回结果
     */
    public CompletionResponse get(SubmitCompletionRequest request) {
        // Returns null when the request was never stored or has already been evicted.
        return cache.getIfPresent(request);
    }
}
