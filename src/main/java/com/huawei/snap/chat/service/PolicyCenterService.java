/*
 * Fetches the policy bundle, the prompt list, release notes and prompt-center cases from backend
 * services, and caches each result in its own way. getPolicyBundleResponse fetches the bundle
 * lazily while none is held. getPolicyBundle posts IDE and plugin details, stores the parsed
 * bundle and pushes it to ChatMessageService. getPromptList answers through the project's
 * ChatMessageManager, either from a ten-second cache or from a background request. Release notes
 * are cached per plugin version in persisted state, cases are cached in memory until a refresh is
 * asked for, and the support checks read the first entry of a feature list in a bundle.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.PromptCenterCases;
import com.huawei.snap.chat.settings.ReleaseNotesPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyCenterService {
    private static final Logger log = LoggerFactory.getLogger(PolicyCenterService.class);
    /**
     * Null until a fetch succeeds, and set back to null by initPolicyBundleData when a fetch
     * fails.
     */
    private static PolicyBundleResponse policyBundleResponse;
    private static PromptCenterCases cases;
    /**
     * Set together with CACHE_PROMPTS only after a prompt list has been sent. Until then
     * CACHE_PROMPTS is null, so the cached path can send a null value.
     */
    private static LocalDateTime SUCCESS_REFRESH_TIME;
    private static String CACHE_PROMPTS;

    public static PolicyBundleResponse getPolicyBundleResponse() {
        // While the bundle is null, every call makes a new network request.
        if (policyBundleResponse == null) {
            initPolicyBundleData();
        }
        return policyBundleResponse;
    }

    /**
     * Overwrites the cached bundle even with null, so a failed refresh drops the previous bundle
     * and the next getPolicyBundleResponse call retries.
     */
    public static Optional<PolicyBundleResponse> initPolicyBundleData() {
        policyBundleResponse = PolicyCenterService.getPolicyBundle();
        return Optional.ofNullable(policyBundleResponse);
    }

    /**
     * Internal builds add the auth token header and the department and zone area to the body. The
     * result is null on a non-success code or any exception. On success the static field is set
     * here as well, so calling this directly also refreshes the cache.
     */
    public static PolicyBundleResponse getPolicyBundle() {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, Object> body = new HashMap<>();
            body.put("ide", PluginInfoUtils.getIdeFullName());
            body.put("application", PluginInfoUtils.getPluginName());
            body.put("plugin_name", PluginInfoUtils.getPluginNameByVersion());
            body.put("plugin_version", PluginInfoUtils.getPluginVersion());
            if (VersionUtil.isInternal()) {
                headers.put("x-auth-token", LoginService.getInstance().getToken());
                body.put("department", LoginService.getInstance().getUserDepart());
                body.put("area", TsBotServiceUtil.isYellowZone() ? "yellow" : "green");
            }
            long beginTime  = System.currentTimeMillis();

            Pair<Integer, String> response = RequestService.getInstance().
                    applySyncPost(TsBotServiceUtil.getPolicyBundleUrl(), headers, body,  AgentType.PROMPT_CENTER);
            long endTime  = System.currentTimeMillis();
            log.info("Time logger: get policy bundle request begin at:{}, end at:{}, cost time:{}", beginTime, endTime, endTime - beginTime);
            // The body is logged in pretty form before the code check, so failed responses are
            // recorded too.
            log.info("Get policy bundle response, url:{}, response code:{}, response:{}",TsBotServiceUtil.getPolicyBundleUrl(), response.getFirst(), LogConfigUtil.getPrettyStrFromStr(response.getSecond()));

            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[PolicyCenterService] Check policy bundle response error");
                return null;
            }
            PolicyBundleResponse bundleResponse = JSONObject.parseObject(response.getSecond(), PolicyBundleResponse.class);
            // The bundle is stored before it is pushed to ChatMessageService, so code reached from
            // updateBundleConfig that reads getPolicyBundleResponse sees the new bundle.
            policyBundleResponse = bundleResponse;
            ChatMessageService.getInstance().updateBundleConfig(bundleResponse);
            return bundleResponse;

        } catch (Exception e){
            log.error("[PolicyCenterService] Get policy bundle error: {}", e.getMessage());
        }

        return null;
    }

    /**
     * A successful fetch at time t is reused for calls up to t+10s. Because toSeconds truncates, a
     * call at t+10.9s still counts as 10 and uses the cache, while a call at t+11s starts a new
     * request. The cached path sends synchronously on the caller's thread. The network path runs
     * on the shared application executor and sends nothing when it fails.
     */
    public static void getPromptList(@NotNull Project project) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_PROMPT_TEMPLATE_LIST.getType());
        LocalDateTime now = LocalDateTime.now();
        // An invalid user routing environment always takes the cached path, whatever the age of
        // the cache.
        if ( (SUCCESS_REFRESH_TIME != null && Duration.between(SUCCESS_REFRESH_TIME, now).toSeconds() <= 10)
                || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            // 过去十秒内已成功请求过，或用户路由环境无效时，直接发送上一次成功返回的内容
            chatMessage.setValue(CACHE_PROMPTS);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            return;
        }
       // The request is blocking, so it is moved off the caller's thread. The chatMessage built
       // above is captured and filled in later.
       AppExecutorUtil.getAppExecutorService().submit(() -> {
           try {
               Map<String, String> headers = new HashMap<>();
               headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
               Map<String, Object> params = new HashMap<>();
               params.put("filter_type", "mine_favorite");
               // sorting_type: created_time(创建时间排序)
               params.put("sorting_type", "created_time");
               // sorting_rule: desc(降序)
               params.put("sorting_rule", "desc");
               // Asks for the first page of at most 100 entries.
               params.put("offset", "0");
               params.put("limit", "100");
               if (VersionUtil.isInternal()) {
                   // depart: 需加密
                   headers.put("depart", LoginService.getInstance().getEncodeUserDepart());
                   headers.put("x-auth-token", LoginService.getInstance().getToken());
               }
               String url = TsBotServiceUtil.getPromptListUrl();
               Pair<Integer, String> response = RequestService.getInstance().applySyncPost(url, headers, params, AgentType.AGENT_CHAT);
               log.info("[PromptList] Response code: {}", response.getFirst());
               // The body is parsed for this debug line even when debug logging is off. A body
               // that is not JSON throws here, before the code check, and the catch ends the task
               // without sending anything.
               log.debug("[PrompList] Response body: {}", JSONObject.toJSONString(JSONObject.parseObject(response.getSecond()), true));

               if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                   log.error("[PrompList] Get Prompt List error");
                   return;
               }
               chatMessage.setValue(response.getSecond());
               ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
               // The timestamp and cache are updated only after the message has been sent, so a
               // failed send leaves the previous cache in place.
               SUCCESS_REFRESH_TIME = LocalDateTime.now();
               CACHE_PROMPTS = response.getSecond();
           } catch (Exception e) {
               log.error("getPromptList error: {}", e.getMessage());
           }
       });
    }

    /**
     * Webview requests are served from the persisted cache for the current plugin version, while
     * other requests always query the backend and refresh that entry. A non-success code returns
     * null. On an exception the method returns whatever releaseNoteDetail holds by then, which is
     * the empty instance if the request or parse failed.
     */
    public static ReleaseNoteDetail getReleaseNoteDetail(boolean isWebviewRequest) {
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        // If this map is null, the put below throws into the catch, and the fetched detail is
        // returned without being cached.
        Map<String, ReleaseNoteDetail> releaseNoteCacheMap = ReleaseNotesPersistentState.getInstance().getReleaseNoteCacheMap();

        if (isWebviewRequest && releaseNoteCacheMap != null && releaseNoteCacheMap.get(localPluginVersion) != null) {
            // 是webview请求并且在缓存map中，直接返回缓存
            return releaseNoteCacheMap.get(localPluginVersion);
        }

        // 不是webview请求，或者缓存map中不存在这个版本的releaseNotesDetail,需要请求后端
        ReleaseNoteDetail releaseNoteDetail = new ReleaseNoteDetail();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-auth-token", LoginService.getInstance().getToken());
            headers.put("X-Language", I18nUtil.getXLanguage());
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, String> params = new HashMap<>();
            params.put("local_version", localPluginVersion);
            params.put("display_mode", "simple");
            params.put("ide", PluginInfoUtils.getIdeFullName());
            String url = TsBotServiceUtil.getReleaseNotesDetailUrl();
            Pair<Integer, String> response = OkHttpUtil.getWithCode(url, headers, params);
            log.info("[ReleaseNote] Response code: {}", response.getFirst());
            log.debug("[ReleaseNote] Response body: {}", JSONObject.toJSONString(JSONObject.parseObject(response.getSecond()), true));

            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[ReleaseNote] Get ReleaseNote Detail error");
                return null;
            }
            releaseNoteDetail = JSON.parseObject(response.getSecond(), ReleaseNoteDetail.class);

            // Replaces the parsed description with the escaped form read from the raw JSON, or
            // with "" when it is missing or unreadable.
            releaseNoteDetail.setDescription(getDescriptionFromResponse(response.getSecond()));
            releaseNoteCacheMap.put(localPluginVersion, releaseNoteDetail);
            // The map is written back so that the persisted state records the new entry.
            ReleaseNotesPersistentState.getInstance().setReleaseNoteCacheMap(releaseNoteCacheMap);
        } catch (Exception e) {
            log.error("[ReleaseNote]getReleaseNote error: {}", e.getMessage());
        }
        return releaseNoteDetail;
    }

    /**
     * The cached cases are returned unless a refresh is requested. A failed fetch returns null but
     * leaves the cached cases untouched, so a later call without refresh still gets the old list.
     */
    public static PromptCenterCases getCaseList(boolean needRefresh) {
        if (!needRefresh && cases != null) {
            return cases;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            if (VersionUtil.isInternal()) {
                headers.put("x-auth-token", LoginService.getInstance().getToken());
            }
            Map<String, Object> body = new HashMap<>();

            // Asks for the top three cases across all user relations, ranked by likes in
            // descending order.
            body.put("offset", 0);
            body.put("limit", 3);

            // Double-brace initialization creates anonymous HashMap and ArrayList subclasses. JSON
            // serialization sees them as ordinary maps and lists.
            Map<String, Object> filterBy = new HashMap<String, Object>() {{
                put("search_keyword", "");
                put("scenario", Collections.EMPTY_LIST);
                put("tags", Collections.EMPTY_LIST);
                put("departments", Collections.EMPTY_LIST);
                put("user_relations", new ArrayList<Object>(1){{ add("all"); }});
            }};
            body.put("filter_by", filterBy);

            Map<String, Object> sortBy = new HashMap<String, Object>() {{
                put("metric", "like");
                put("order", "desc");
            }};
            // sort_by is a list holding a single sort spec.
            body.put("sort_by", new ArrayList<Object>(1){{ add(sortBy); }});

            Pair<Integer, String> response = RequestService.getInstance().applySyncPost(TsBotServiceUtil.getCaseListUrl(), headers, body,  AgentType.PROMPT_CENTER);
            log.info("Get case list response, url:{}, response code:{}, response:{}",TsBotServiceUtil.getCaseListUrl(), response.getFirst(), LogConfigUtil.getPrettyStrFromStr(response.getSecond()));

            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[PolicyCenterService] Check case list response error");
                return null;
            }
            cases = JSONObject.parseObject(response.getSecond(), PromptCenterCases.class);

            return cases;
        } catch (Exception e) {
            log.error("[PolicyCenterService] Get case list error: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Returns "" when the key is missing or the body cannot be parsed. Otherwise quotes,
     * backslashes and control characters in the description become escape sequences such as \n.
     */
    private static String getDescriptionFromResponse(String response) {
        try {
            String description = JSON.parseObject(response).getString("description");
            if (description == null) {
                log.error("[ReleaseNote] Parse JSON Object fail: doesn't contains key[description]");
                return "";
            }
            return StringUtil.escapeStringCharacters(description);
        } catch (Exception e) {
            log.error("[ReleaseNote] Parse JSON Object error: {}", e.getMessage());
        }
        return "";
    }

    /**
     * Only the first LanguageInfo entry decides, and a null or empty list means unsupported.
     */
    public static boolean supportJdkUpgrade(PolicyBundleResponse response) {
        if (response == null) {
            return false;
        }
        List<LanguageInfo> jdkUpgradeLanguage = response.getJdkUpgradeLanguage();
        return !ObjectUtils.isEmpty(jdkUpgradeLanguage) && jdkUpgradeLanguage.get(0).isOpen();
    }

    public static boolean supportEditSuggestion() {
        // Unlike the other two checks, this one uses the cached bundle, which may trigger a
        // network request when none is held.
        PolicyBundleResponse response = PolicyCenterService.getPolicyBundleResponse();

        if (response == null) {
            return false;
        }
        List<LanguageInfo> editSuggestion = response.getEditSuggestion();
        return !ObjectUtils.isEmpty(editSuggestion) && editSuggestion.get(0).isOpen();

    }

    public static boolean supportCodebase(PolicyBundleResponse response) {
        if (response == null) {
            return false;
        }
        List<LanguageInfo> codebase = response.getCodebase();
        return !ObjectUtils.isEmpty(codebase) && codebase.get(0).isOpen();
    }
}
