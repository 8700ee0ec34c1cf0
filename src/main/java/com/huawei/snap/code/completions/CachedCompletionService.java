/*
 * Puts a cache check in front of the inherited model completion fetch. A normal request first asks
 * the project's CacheService for a stored chat-bot answer, keyed by above text, following text and
 * trigger type. On a hit it rebuilds a CodeGenerationResult and publishes it without calling the
 * model. A forced request removes this request's entry from both the local cache and CacheService,
 * then fetches anew. Results passed to cacheCodeGenerationResult go into a second cache.
 */
package com.huawei.snap.code.completions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.completions.model.CompletionResponse;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.concurrent.Flow;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedCompletionService extends BigmodelPromptCompletionService {
    private static final Logger log = LoggerFactory.getLogger(CachedCompletionService.class);
    /**
     * Both local caches hold at most five entries, and Guava evicts older ones past that.
     */
    private static final int CACHE_MAX_SIZE = 5;

    Cache<String, CompletionResponse> cache;

    Cache<String, CodeGenerationResult> cgResultCache;

    private Boolean assertFunction = false;

    /**
     * 构造方法
     */
    public CachedCompletionService() {
        cache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
        cgResultCache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
    }

    @Override
    public void fetchBigModelCompletions(Editor editor, @NotNull EditorRequest request, boolean force, boolean refresh, @NotNull Flow.Subscriber<ReformatCompletion> subscriber) {
        // The key is trigger type, then above text, then an auto-fix marker. For example, trigger
        // "T", above text "int a" and auto-fix off give "Tint a<use_fix_code_false>", so the same
        // text with auto-fix turned on is a different entry.
        String cacheKey = generateKey(request);
        Project project = editor.getProject();
        if (force) {//重新生成, 清除之前的缓存
            // 清除代码片段生成结果缓存
            cache.invalidate(cacheKey);
            // 清除chatBot结果缓存
            CacheService.getInstance(project).deleteKey(request.getAboveText(), request.getFollowingText(), request.getTriggerType());
        } else {
            // 优先查找chatBot缓存
            CacheItemWithDotting cacheItem = (CacheItemWithDotting) CacheService.getInstance(project).queryCache(request.getAboveText(), request.getFollowingText(), request.getTriggerType());
            if (cacheItem != null) {
                // Copies the cached item's fields into a new result, so the stored answer is
                // published through the same path as a fresh one.
                CodeGenerationResult cachedCodeGenerationResult = new CodeGenerationResult(cacheItem.getAnswerId(),
                        cacheItem.getGeneratedSnippet(), cacheItem.getLanguage(), cacheItem.getChatSessionId(),
                        cacheItem.getExtensionId(), cacheItem.getExtensionVersion(), cacheItem.getRequestInfo(), false);
                // 直接使用缓存结果
                publishCachedCodeGenerationResult(request, subscriber, cachedCodeGenerationResult);
                return;
            }
        }

        super.fetchBigModelCompletions(editor, request, force, refresh, subscriber);
    }



    public Boolean getCacheResult() {
        return assertFunction;
    }

    @Override
    public void cacheCodeGenerationResult(EditorRequest request, CodeGenerationResult codeGenerationResult) {
        cgResultCache.put(generateKey(request), codeGenerationResult);
    }

    private String generateKey(EditorRequest request) {
        return request.getTriggerType() + eliminateSpace(request.getAboveText()) + "<use_fix_code_" + request.checkIfAutoFixEnabled() + ">";
    }

    private String eliminateSpace(String source) {
        if (StringUtil.isEmpty(source)) {
            return source;
        }
        return source;
    }
}
