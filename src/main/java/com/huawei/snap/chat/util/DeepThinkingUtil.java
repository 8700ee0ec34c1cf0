/*
 * Maintains a JSON object of deep-thinking settings keyed by model name and stored in
 * PromptGPTsPersistentState. refreshDeepThinkingInfo fetches from the server when asked to, or
 * when the stored object lacks a requested model name. getDeepThinkingDetail posts the names, and
 * getVariantsFromResponse keeps the variants object of the reply. The result falls back to the
 * stored copy and then to {}. It then goes through mergeDeepThinkingInfo, so stored models missing
 * from the reply and each stored user_think_level survive, before being stored and returned.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeepThinkingUtil
 */
public class DeepThinkingUtil {
    private static final Logger log = LoggerFactory.getLogger(DeepThinkingUtil.class);

    /**
     * refreshDeepThinkingInfo
     * @param project project
     * @param isNeedRefresh isNeedRefresh
     * @param modelNames modelNames
     * @return GetDeepThinkingInfo
     */
    public static String refreshDeepThinkingInfo(@NotNull Project project, boolean isNeedRefresh, List<String> modelNames) {
        String latestDeepThinkingInfo = null;
        String deepThinkingInfoCache = getDeepThinkingFromCache();
        // Without a forced refresh, a fetch still happens when the stored object is missing,
        // unparseable or lacks a requested name. A null or empty modelNames also forces one, since
        // containsAllModelNames returns false for it.
        if (!isNeedRefresh) {
            if (!containsAllModelNames(deepThinkingInfoCache, modelNames)) {
                isNeedRefresh = true;
            }
        }
        if (isNeedRefresh) {
            latestDeepThinkingInfo = getDeepThinkingDetail(project, modelNames);
            // A null or empty result, as when logged out or on a non-200 reply, falls back to the
            // stored copy.
            if (latestDeepThinkingInfo == null || latestDeepThinkingInfo.isEmpty()) {
                latestDeepThinkingInfo = deepThinkingInfoCache;
            }
        } else {
            latestDeepThinkingInfo = deepThinkingInfoCache;
        }

        if (latestDeepThinkingInfo == null) {
            // Both sources can be null; {} keeps the merged and stored value valid JSON.
            latestDeepThinkingInfo = "{}";
        }
        // When the latest value is the cache itself, every key is already present and only
        // user_think_level is copied onto itself, so the content stays the same.
        latestDeepThinkingInfo = mergeDeepThinkingInfo(latestDeepThinkingInfo, deepThinkingInfoCache);
        // Written back on every call, even when nothing was fetched.
        PromptGPTsPersistentState.getInstance().setDeepThinkingListInfo(latestDeepThinkingInfo);
        return latestDeepThinkingInfo;
    }

    private static boolean containsAllModelNames(String cacheInfo, List<String> modelNames) {
        // Counts as a hit only when every requested name is a top-level key; missing input counts
        // as a miss.
        if (cacheInfo == null || cacheInfo.isEmpty() || modelNames == null || modelNames.isEmpty()) {
            return false;
        }

        try {
            // Malformed JSON throws into the catch below and also counts as a miss.
            JSONObject jsonObject = JSON.parseObject(cacheInfo);
            if (jsonObject == null) {
                return false;
            }
            for (String modelName : modelNames) {
                if (!jsonObject.containsKey(modelName)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.error("[GetDeepThinking] Check cache contains model names error: {}", e.getMessage());
            return false;
        }
    }

    private static String getDeepThinkingDetail(@NotNull final Project project, List<String> modelNames) {
        // Each early exit returns null, which the caller replaces with the stored copy.
        if (!LoginService.getInstance().isLogin() || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            return null;
        }

        long beginTime = System.currentTimeMillis();
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        // The map from getHeaders is extended in place with the agent type, the language and a
        // Base64 user-and-password value.
        headers.put("agent-type", AgentType.PROMPT_CENTER.getType());
        headers.put("X-Language", I18nUtil.getXLanguage());
        headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());
        String url = TsBotServiceUtil.getDeepThinkingUrl();
        if (StringUtils.isBlank(url)) {
            return null;
        }
        JSONObject requestBodyObj = new JSONObject();
        // The body is {"model_names": [...]}, the same names later checked against the stored
        // keys.
        requestBodyObj.put("model_names", modelNames);
        String traceId = TsBotServiceUtil.getNewTraceId();
        Optional<HttpResponse> httpResponse = LoginService.getInstance()
                .applySyncPost(project, traceId, url, JSON.toJSONString(requestBodyObj), null,
                        AgentType.PROMPT_CENTER);
        if (httpResponse.isEmpty()) {
            return null;
        }
        int httpCode = httpResponse.get().getStatusCode();
        String responseBody = httpResponse.get().getBodyAsString();
        // Only 200 goes on, so the timing log below is written for successful replies only.
        if (httpCode != 200) {
            return null;
        }

        long endTime = System.currentTimeMillis();
        log.info("[GetDeepThinking] Time logger: request begin at:{}, end at:{}, cost time:{}",
                beginTime, endTime, (endTime - beginTime));
        log.info("[GetDeepThinking] Response code: {}", httpCode);
        if (OkHttpUtil.checkResponseCode(httpCode)) {
            return getVariantsFromResponse(responseBody);
        }
        return null;
    }

    /**
     * getDeepThinkingFromCache
     * @return deepThinkingFromCache
     */
    public static String getDeepThinkingFromCache() {
        String deepThinkingListInfo = PromptGPTsPersistentState.getInstance().getDeepThinkingListInfo();
        // An empty stored string is reported as null, so callers need only a null check.
        if (deepThinkingListInfo == null || deepThinkingListInfo.isEmpty()) {
            return null;
        }
        return deepThinkingListInfo;
    }

    private static String getVariantsFromResponse(String response) {
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            // Only the variants object is kept and re-serialised; a reply without it, or one that
            // fails to parse, yields null.
            JSONObject variants = jsonResult.getJSONObject("variants");
            if (variants == null) {
                return null;
            }
            return variants.toJSONString();
        } catch (Exception e) {
            log.error("[GetDeepThinking] Parse JSON Object error: {}", e.getMessage());
            return null;
        }
    }

    private static String mergeDeepThinkingInfo(String latestDeepThinkingInfo, String deepThinkingInfoCache) {
        try {
            JSONObject latestDeepThinkingInfoObj = JSON.parseObject(latestDeepThinkingInfo);
            if (latestDeepThinkingInfoObj == null) {
                latestDeepThinkingInfoObj = new JSONObject();
            }
            if (deepThinkingInfoCache==null || deepThinkingInfoCache.isEmpty()) {
                // With nothing cached, the latest info is returned after a round trip through
                // JSONObject.
                return latestDeepThinkingInfoObj.toJSONString();
            }
            JSONObject deepThinkingInfoCacheObj = JSON.parseObject(deepThinkingInfoCache);
            if (deepThinkingInfoCacheObj == null) {
                return latestDeepThinkingInfoObj.toJSONString();
            }
            // keep cached models missing from the latest info and the user's chosen think level
            for (String key : deepThinkingInfoCacheObj.keySet()) {
                // Example: latest {"a":{"x":1}} with cache
                // {"a":{"user_think_level":2},"b":{"x":3}} yields
                // {"a":{"x":1,"user_think_level":2},"b":{"x":3}}.
                JSONObject cacheJsonObject = deepThinkingInfoCacheObj.getJSONObject(key);
                if (cacheJsonObject == null) {
                    continue;
                }

                JSONObject latestJsonObject = latestDeepThinkingInfoObj.getJSONObject(key);
                if (latestJsonObject == null) {
                    latestDeepThinkingInfoObj.put(key, cacheJsonObject);
                } else {
                    if (cacheJsonObject.containsKey("user_think_level")) {
                        latestJsonObject.put("user_think_level", cacheJsonObject.get("user_think_level"));
                    }
                }
            }
            return latestDeepThinkingInfoObj.toJSONString();
        } catch (Exception e) {
            log.error("[GetDeepThinking] Merge deep thinking info error: {}", e.getMessage());
            // On any error the unmerged latest string is returned unchanged.
            return latestDeepThinkingInfo;
        }
    }

}
