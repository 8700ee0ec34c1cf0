package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.UserCredential;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ConfigInfo;
import com.huawei.snap.chat.model.ExpertRules;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.toolkit.helper.ProxyHelper;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Response;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    private ScheduledExecutorService indexProgressExecutor;
    private volatile boolean indexProgressTimerFast = true;

    Project project;

    private String sessionId = "";

    /** Cache for proxy configuration */
    public String httpProxyCache = ProxyHelper.getPluginHttpProxyUrl();
    public volatile String httpProxyNoProxyForCache = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();

    private volatile long currentIntervalMs = 5000L;

    /**
     * Returns the first non-blank text input from a JSON array string, prefixed with three spaces,
     * or the empty string for empty, unparsable or input-free arrays.
     */
    private String getInputString(String text) {
        String inputString = "";
        try {
            JSONArray jsonArray = JSONArray.parseArray(text);
            if (jsonArray.isEmpty()) {
                return inputString;
            }
            // Picks the first element whose type is "text" (any case) and whose value.input is not
            // blank; a non-object element makes the cast throw, which also yields the empty
            // string.
            JSONObject firstObj = (JSONObject) jsonArray.stream().filter(obj -> {
                JSONObject jsonObj = (JSONObject) obj;
                if ("text".equalsIgnoreCase(jsonObj.getString("type"))) {
                    if (jsonObj.getJSONObject("value") != null) {
                        JSONObject value = jsonObj.getJSONObject("value");
                        if (StringUtils.isNotBlank(value.getString("input"))) {
                            return true;
                        }
                    }
                }
                return false;
            }).findFirst().orElse(new JSONObject());
            JSONObject valueObj = firstObj.getJSONObject("value");
            String inputValue = valueObj.getString("input");
            // The prefix of three spaces is part of the result; when no element qualifies, the
            // empty fallback object has no "value", the dereference throws, and the catch turns
            // that into the empty string.
            return "   " + inputValue;
        } catch (Exception e) {
            return inputString;
        }
    }

    /**
     * Reports which expert rules were used by posting their ids with action "use"; the outcome is
     * only logged, never returned.
     */
    public void countRules(Object rules) {
        try {
            // The cast and the per-element cast to ExpertRules throw ClassCastException, which the
            // IOException catch does not handle, so a wrongly typed argument propagates to the
            // caller.
            JSONArray expertRules = (JSONArray) rules;
            if (expertRules == null || expertRules.isEmpty()) {
                return;
            }
            JSONArray ids = new JSONArray();
            for (Object obj : expertRules) {
                ExpertRules rule = (ExpertRules) obj;
                String id = rule.getId();
                // Rules without an id are skipped; an empty id list is still sent when every rule
                // lacks one.
                if (id != null) {
                    ids.add(id);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "use");
            jsonObject.put("rule_id_list", ids);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-auth-token", LoginService.getInstance().getToken());
            String url = TsBotServiceUtil.getUserRuleCountUrl();
            OkHttpUtil.postByFuncWithReturn(url, header, OkHttpUtil.getRequestBody(jsonObject), (responseBody, code, message) -> {
                // Any status in the 2xx range counts as success; the body is read in both
                // branches, so a response body can be consumed only by this log line.
                if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                    log.info("rules statistics success: code={}, message={}, responseBody={}", code, message, responseBody.string());
                } else {
                    log.error("rules statistics failed: code={}, message={}, responseBody={}", code, message, responseBody.string());
                }
            });
        } catch (IOException e) {
            log.error("send rules statistics failed", e);
        }
    }

    /**
     * Builds a config carrying station type, languages and user identity and pushes it to the
     * kernel.
     */
    public void refreshTokenAndLanguage(String token) {
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setStationType(LoginService.getInstance().isInternational() ? "international" : "china");
        configInfo.setLlmLanguage(I18nUtil.getKernelLlmLanguage());
        configInfo.setLanguage(I18nUtil.getKernelLanguage());
        configInfo.setCurrentUser(LoginService.getInstance().getUserName());
        // Internal builds send only the token; other builds send the full credential set, env
        // "hc", and possibly proxy settings, and ignore the token argument.
        if (VersionUtil.isInternal()) {
            configInfo.setUserToken(token);
        } else {
            UserCredential credential = LoginService.getInstance().getCredential();
            configInfo.setUserInfo(new ConfigInfo.UserInfo(credential.getAk(), credential.getSk(),
                    credential.getSecurityToken(), credential.getDomainId(), LoginService.getInstance().getUserId()));
            configInfo.setEnv("hc");
            configInfo.setUserName(LoginService.getInstance().getUserName());
            String httpProxy = ProxyHelper.getPluginHttpProxyUrl();
            String httpProxyNoProxyFor = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();
            // Proxy settings go into the config only when either value differs from the cached
            // pair, so an unchanged proxy is not resent; the cache is updated before the request,
            // so a failed send is not retried with the proxy on the next refresh.
            if (!StringUtils.equals(httpProxy, httpProxyCache) || !StringUtils.equals(httpProxyNoProxyFor, httpProxyNoProxyForCache)) {
                httpProxyCache = httpProxy;
                httpProxyNoProxyForCache = httpProxyNoProxyFor;
                configInfo.setProxy(httpProxy);
                configInfo.setNoProxy(httpProxyNoProxyFor);
            }
        }
        refreshKernelConfig(null, configInfo);
    }

    public void refreshKernelConfig(Map<String, String> requestHeader, ConfigInfo configInfo) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        if (MapUtils.isNotEmpty(requestHeader)) {
            // Caller headers are applied last, so they override the defaults including the trace
            // id.
            header.putAll(requestHeader);
        }
        retryConfig(header, configInfo);
        // Runs even when every retry of the config send failed.
        updateGlobalConfig("CodeAgent");
    }

    public void setMultimodalModels(String agentId) {
        List<String> models = PromptGPTsUtil.getMultimodalModelNames(agentId);
        log.info("setMultimodalModels models: {}", models);
        // A null or empty model list sends nothing to the kernel.
        if (models == null || models.isEmpty()) {
            return;
        }
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setMultimodalModels(models);
        refreshKernelConfig(null, configInfo);
    }

    /**
     * Fills in the service URLs and the upper-cased log level on the given config, so the caller's
     * object is changed, then PATCHes it to the kernel's /v1/config.
     */
    private void retryConfig(Map<String, String> header, ConfigInfo configInfo) {
        int maxRetry = 0;
        configInfo.setCodebaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        configInfo.setCodehubApiUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        configInfo.setAgentCenterApiUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        configInfo.setInferhubBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        configInfo.setKnowledgeBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        configInfo.setMemoryServiceBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        configInfo.setLogLevel(CodeElfPersistentState.getInstance().logLevel.toUpperCase(Locale.ROOT));
        // At most five attempts are made; the loop stops on the first 2xx answer, and there is no
        // delay between attempts.
        while (maxRetry < 5) {
            // A fresh flag per attempt, so an earlier failure cannot be mistaken for success; the
            // check after the call assumes the callback has run by then.
            AtomicBoolean res = new AtomicBoolean(false);
            try {
                OkHttpUtil.patchByFunc(getKernelServerAddress() + "/v1/config", header, OkHttpUtil.getRequestBody(configInfo),
                        (responseBody, code, message) -> {
                            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                log.info("send config to kernel success: code={}, message={}", code, message);
                                res.set(true);
                            } else {
                                log.error("error when send config to kernel: code={}, message={}, responseBody={}",
                                        code, message, responseBody.string());
                            }
                        });
            } catch (Exception e) {
                log.error("send logLevel error by httpByFuncWithReturn: ", e);
            }
            maxRetry++;
            if (res.get()) {
                break;
            }
        }
    }

    // ========== API Calling Methods ==========

    public JSONObject createAgent(JSONObject requestBody) {
        try {
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent", getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("createAgent result: {}", result);
            JSONObject resultJson = JSON.parseObject(result);
            return resultJson;
        } catch (Exception e) {
            log.error("createAgent error : ", e);
        }
        return new JSONObject();
    }

    /**
     * Lists agents with optional filters; returns an empty object on any failure.
     */
    public JSONObject listAgents(JSONObject params) {
        // Each present key adds "key=value&"; values are appended as is, without URL encoding.
        String baseUrl = getKernelServerAddress() + "/cag/agent" + "?";
        StringBuilder builder = new StringBuilder(baseUrl);
        if (params != null) {
            if (params.containsKey("status")) {
                builder.append("status=").append(params.get("status")).append("&");
            }
            if (params.containsKey("mode")) {
                // A value whose string form starts with "[" is parsed as a JSON array and repeated
                // as one parameter per element, e.g. mode ["a","b"] gives "mode=a&mode=b&".
                if (params.get("mode").toString().startsWith("[")) {
                    JSONArray modes = JSON.parseArray(params.get("mode").toString());
                    modes.stream().forEach(mode -> builder.append("mode=").append(mode).append("&"));
                } else {
                    builder.append("mode=").append(params.get("mode")).append("&");
                }
            }
            if (params.containsKey("scope")) {
                if (params.get("scope").toString().startsWith("[")) {
                    JSONArray modes = JSON.parseArray(params.get("scope").toString());
                    modes.stream().forEach(mode -> builder.append("scope=").append(mode).append("&"));
                } else {
                    builder.append("scope=").append(params.get("scope")).append("&");
                }
            }
            if (params.containsKey("source_type")) {
                builder.append("source_type=").append(params.get("source_type")).append("&");
            }
            if (params.containsKey("search")) {
                builder.append("search=").append(params.get("search")).append("&");
            }
            if (params.containsKey("disable")) {
                builder.append("disable=").append(params.get("disable")).append("&");
            }
            if (params.containsKey("limit")) {
                builder.append("limit=").append(params.get("limit")).append("&");
            }
            if (params.containsKey("offset")) {
                builder.append("offset=").append(params.get("offset")).append("&");
            }
        }
        String url = builder.toString();
        // Strips the trailing "&"; with no parameters the URL keeps only the bare "?".
        if (builder.toString().endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }

        try {
            String result = OkHttpUtil.get(url, getCommonHeader(), null);
            log.info("listAgents result: {}", result);
            JSONObject jsonObject = JSON.parseObject(result);
            return jsonObject;
        } catch (Exception e) {
            log.error("listAgents error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getAgentDetail(String name, String scope) {
        try {
            // Name and scope go into the query string unencoded.
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.get(getKernelServerAddress() + "/cag/agent/single" + requestParam, getCommonHeader(), null);
            log.info("getAgentDetail result: {}", result);
            JSONObject jsonObject = JSON.parseObject(result);
            return jsonObject;
        } catch (Exception e) {
            log.error("getAgentDetail error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject updateAgent(String name, String scope, JSONObject requestBody) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.patch(getKernelServerAddress() + "/cag/agent" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("updateAgent result: {}", result);
            JSONObject jsonObject = JSON.parseObject(result);
            return jsonObject;
        } catch (Exception e) {
            log.error("updateAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject deleteAgent(String name, String scope) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.delete(getKernelServerAddress() + "/cag/agent" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(new Object()));
            log.info("deleteAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("deleteAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject toggleAgent(String name, String scope, boolean enabled) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            JSONObject requestBody = new JSONObject();
            // The flag named enabled is sent under the key "disable" unchanged.
            requestBody.put("disable", enabled);
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent/toggle" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("toggleAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("toggleAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getBuiltInTools() {
        try {
            log.info("getBuiltInTools start!");
            long currented = System.currentTimeMillis();
            String result = OkHttpUtil.get(getKernelServerAddress() + "/v1/builtin-tools", getCommonHeader(), null);
            log.info("getBuiltInTools cost: {}, result: {}", System.currentTimeMillis() - currented, result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("getBuiltInTools error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getMCPTools() {
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() + "/cag/mcp", getCommonHeader(), null);
            log.info("getMCPTools result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("getMCPTools error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject syncRefreshCloudSkill(JSONObject requestBody) {
        try {
            String result = OkHttpUtil.patch(getKernelServerAddress() + "/v1/skills/sync", getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("syncRefreshCloudSkill result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("syncRefreshCloudSkill error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject syncRefreshCloudAgent() {
        try {
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent/fresh", getCommonHeader(), OkHttpUtil.getRequestBody(new JSONObject()));
            log.info("syncRefreshCloudAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("syncRefreshCloudAgent error : ", e);
        }
        return new JSONObject();
    }

    /**
     * Every agent call is scoped to the current project through this directory header.
     */
    private Map<String, String> getCommonHeader() {
        Map<String, String> header = new HashMap<>();
        String path = OkHttpUtil.getEncodeProjectPath(project);
        header.put("x-opencode-directory", path);
        return header;
    }

    public String getSessionTotal(JSONObject jsonObjectMessage) {
        // Untrusted projects get this marker string instead of data; errors return null.
        if (!TrustedProjects.isTrusted(project)) {
            return "untrusted_project";
        }
        try {
            String dateFrom = jsonObjectMessage.getString("date_from");
            String dateTo = jsonObjectMessage.getString("date_to");
            String sourceType = jsonObjectMessage.getString("sourceType");
            // The base path and date filters are concatenated without encoding; sourceType is sent
            // as "type".
            String url = getKernelServerAddress() + "/cag/session/total" + "?directory=" + project.getBasePath() + "&roots=true";
            if (StringUtils.isNotEmpty(dateFrom)) {
                url += "&date_from=" + dateFrom;
            }
            if (StringUtils.isNotEmpty(dateTo)) {
                url += "&date_to=" + dateTo;
            }
            if (StringUtils.isNotEmpty(sourceType)) {
                url += "&type=" + sourceType;
            }
            String response = OkHttpUtil.get(url, new HashMap<>(), null);
            return response;
        } catch (Exception e) {
            log.error("getSessionTotal error : {}", e.getMessage(), e);
            return null;
        }
    }

    public void getSessionQuestionInfo(JSONObject jsonObjectMessage) {
        // Runs on a pooled thread and answers through the chat message channel rather than by
        // return value.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String sessionId = jsonObjectMessage.getString("chatId");
                JSONObject pageInfo = jsonObjectMessage.getJSONObject("pageInfo");
                pageInfo = pageInfo == null ? new JSONObject() : pageInfo;
                Integer limitInt = pageInfo.getInteger("limit");
                String beforeCursor = pageInfo.getString("beforeCursor");

                String urlParm = "&userOnly=true";
                if (limitInt != null) {
                    urlParm = urlParm + "&limit=" + limitInt;
                }
                if (StringUtils.isNotBlank(beforeCursor)) {
                    urlParm = urlParm + "&before=" + beforeCursor;
                }
                // Always true because urlParm starts with "&userOnly=true"; it turns the leading
                // "&" into "?", e.g. "?userOnly=true&limit=20".
                if (StringUtils.isNotBlank(urlParm)) {
                    urlParm = "?" + urlParm.substring(1);
                }
                Response response = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId) + urlParm, new HashMap<>(), null);
                String subSessionDetail = response.body().string();
                JSONArray subSessionInfo = new JSONArray();
                // A body that is not a JSON array is logged and an empty message list is sent
                // instead.
                if (subSessionDetail.startsWith("[")) {
                    subSessionInfo = JSON.parseArray(subSessionDetail);
                } else {
                    log.info("sessionDetail: {}", JSONObject.toJSONString(subSessionDetail));
                }
                // The next-page cursor comes from a response header and is passed on only when not
                // blank.
                String nextCursor = response.header("x-next-cursor");
                JSONObject valueObj = new JSONObject();
                valueObj.put("messages", subSessionInfo);
                if (StringUtils.isNotBlank(nextCursor)) {
                    valueObj.put("beforeCursor", nextCursor);
                }
                valueObj.put("sessionId", sessionId);
                valueObj.put("isInitial", pageInfo.getBoolean("isInitial"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_SESSION_QUESTION_INFO.getType());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
            } catch (Exception e) {
                log.error("getSessionQuestionInfo error : ", e);
            }
        });
    }

    public String getAllUserQuestions(String sessionId) {
        try {
            log.info("getAllUserQuestions start! sessionId: {}", sessionId);
            Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId) + "?userOnly=true", new HashMap<>(), null);
            log.info("getAllUserQuestions end! sessionId: {} respCode: {}", sessionId, withResponse.code());
            String response = withResponse.body().string();

            // A plain "Unauthorized" body is mapped to the empty string, the same value used for
            // errors.
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return "";
            }
            return response;
        } catch (Exception e) {
            log.error("getAllUserQuestions error : {}", e.getMessage(), e);
            return "";
        }
    }

    public String getAllSessionContent(String sessionId) {
        try {
            log.info("getAllSessionContent start! sessionId: {}", sessionId);
            Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId), new HashMap<>(), null);
            log.info("getAllSessionContent end! sessionId: {} respCode: {}", sessionId, withResponse.code());
            String response = withResponse.body().string();

            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return "";
            }
            return response;
        } catch (Exception e) {
            log.error("getAllSessionContent error : {}", e.getMessage(), e);
            return "";
        }
    }

    // ========== Local Index Methods ==========

    /**
     * Check codebase status
     */
    private void checkCodebaseStatus() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            initLocalIndex();
        });
    }

    /**
     * Start index progress timer
     */
    public synchronized void startIndexProgressTimer() {
        // Only one timer runs at a time; a call while one is active does nothing.
        if (indexProgressExecutor != null && !indexProgressExecutor.isShutdown()) {
            return;
        }
        // Every start resets to the 5-second fast mode regardless of the previous interval.
        indexProgressTimerFast = true;
        currentIntervalMs = 5000L;
        indexProgressExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "IndexProgress-Executor");
            // A daemon thread so the poller never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        indexProgressExecutor.scheduleAtFixedRate(this::handleIndexProgress, 5000L, 5000L, TimeUnit.MILLISECONDS);
        log.info("index progress timer started with fast interval");
    }

    /**
     * Stop index progress timer
     */
    public void stopIndexProgressTimer() {
        // Not synchronized, unlike start, so a concurrent start and stop can race on the executor
        // field.
        if (indexProgressExecutor != null) {
            indexProgressExecutor.shutdownNow();
            indexProgressExecutor = null;
        }
    }

    /**
     * Handle index progress
     */
    private void handleIndexProgress() {
        try {
            String progress = returnIndexProgress(false);
            log.info("[index_progress] current status: {}", progress);
            long targetInterval;
            // "running", "increasement" and "init" keep 5-second polling; any other status,
            // including errors turned into strings, slows to 60 seconds.
            if ("running".equals(progress)) {
                targetInterval = 5000L;
            } else if ("increasement".equals(progress)) {
                // Trigger incremental index
                CodeBaseKernelUtil.triggerManualIncreseIndex("codegraph", project.getBasePath());
                targetInterval = 5000L;
            } else if ("init".equals(progress)) {
                targetInterval = 5000L;
            } else {
                targetInterval = 60000L;
            }
            // The timer is rebuilt only when the interval actually changes, so repeated equal
            // statuses cost nothing.
            if (targetInterval != currentIntervalMs) {
                currentIntervalMs = targetInterval;
                indexProgressTimerFast = targetInterval == 5000L;
                restartTimerWithInterval(targetInterval);
            }
        } catch (Exception e) {
            log.error("[index_progress] handle index progress error: {}", e.getMessage(), e);
        }
    }

}
