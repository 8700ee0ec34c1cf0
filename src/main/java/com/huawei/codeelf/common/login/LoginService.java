/*
 * Keeps the plugin's login state (a flag plus user name, user id and domain id) and sends
 * synchronous HTTP GET, POST, PUT and DELETE calls through the toolkit's API client manager. The
 * request builders share one helper, executeWithRetry, which picks a URL through OkHttpUtil, calls
 * the client and may switch to another URL after the first attempt. Some
 * getPostHttpResponse/getPutHttpResponse/getSyncHttpResponse helpers return null on failure, and
 * the public wrappers turn that into Optional.empty. When a Project is given, setFeedBackError
 * records missing or non-accepted responses in FeedBackService. Credentials, token data and the
 * logging-in flag come from the toolkit's own LoginService, which this class delegates to.
 */
package com.huawei.codeelf.common.login;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.UserCredential;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LocalCacheUtils;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginService {
    private static final Logger log = LoggerFactory.getLogger(LoginService.class);
    /**
     * Appears only as the denominator in the attempt log line; the real number of attempts comes
     * from OkHttpUtil.getRetryCount.
     */
    private static final int MAX_RETRY_COUNT = 2;
    private static final long RETRY_DELAY_MS = 1000;
    private boolean serviceStatement;
    private boolean isLogin;
    private String userName;
    private String userId;
    private String domainId;
    /**
     * Trace context read by setOtHeader; it stays null until setUSER_PROMPT is called, so
     * setOtHeader needs it set first.
     */
    private OtlpContext USER_PROMPT;

    /**
     * Starts logged out with empty strings, so the getters return "" rather than null before any
     * setter runs.
     */
    public LoginService() {
        isLogin = false;
        userName = "";
        userId = "";
        domainId = "";
    }

    /**
     * Returns the application-level service instance registered with the platform, shared by all
     * projects.
     */
    public static LoginService getInstance() {
        return ApplicationManager.getApplication().getService(LoginService.class);
    }

    public boolean getServiceStatement() {
        // Boolean.parseBoolean yields false for a missing (null) property, so the flag reads as
        // false until it is stored as "true".
        return Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("isAgreeDutyFree"));
    }

    public void setServiceStatement(boolean serviceStatement) {
        LocalCacheUtils.setSettingProperty("isAgreeDutyFree", String.valueOf(serviceStatement));
    }

    /**
     * 提供检查登录的方法
     *
     * @param myProject 当前项目
     * @return 是否已登录
     */
    public boolean checkLogin(Project myProject) {
        // Reads the flag from the shared application instance rather than from this object; the
        // two are the same when the service is obtained through getInstance.
        if (!LoginService.getInstance().getLogin()) {
            ApplicationManager.getApplication().invokeLater(() -> {
            });
            return false;
        }
        return true;
    }

    public boolean getLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        // User fields are hidden behind the login flag: after setLogin(false) this returns "" even
        // if an old id is still stored.
        if (isLogin()) {
            return this.userId;
        }
        return "";
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomainId() {
        if (isLogin()) {
            return this.domainId;
        }
        return "";
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public boolean isLogin() {
        return getLogin();
    }

    public String getUserName() {
        if (isLogin()) {
            return this.userName;
        }
        return "";
    }

    public String getNickName() {
        // Returns the stored user name; there is no separate nickname field.
        if (isLogin()) {
            return this.userName;
        }
        return "";
    }

    public String getId() {
        // Delegates to getUserName, so the id is "" whenever the user is logged out.
        return getUserName();
    }

    public void login(Project project, String username) {
    }

    public void logout() {
        // Logout runs later on the event dispatch thread through the toolkit login manager; the
        // fields of this object are not reset here.
        ApplicationManager.getApplication()
            .invokeLater(() -> ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getLoginManager()
                .logout());
    }

    public UserCredential getCredential() {
        TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        // With no toolkit token, a credential of four empty strings is returned instead of null,
        // so callers can read its fields without a null check.
        if (tokenInfo == null) {
            log.error("getCredential error, the tokenInfo is null");
            return new UserCredential("", "", "", "");
        }
        return new UserCredential(tokenInfo.getAccess(), tokenInfo.getSecret(), tokenInfo.getSecurityToken(),
            tokenInfo.getDomainId());
    }

    /**
     * 模拟获取cookie
     */
    public String getCookie() {
        return "";
    }

    /**
     * 模拟获取token
     */
    public String getToken() {
        return "";
    }

    public String getUserDepart() {
        return "";
    }

    public String getEncodeUserDepart() {
        return "";
    }

    /**
     * 提供获取登录信息的方法
     */
    public Observable<LoginInfo> getLoginInfos() {
        // Delegates to the toolkit login manager; the Observable comes straight from it.
        return ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getLoginManager().getLoginInfos();
    }

    /**
     * 同步GET请求
     *
     * @param url url
     * @param params params
     * @return Optional<HttpResponse>
     */
    public Optional<HttpResponse> syncGet(Project project, String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params) {
        HttpResponse response = getSyncHttpResponse(url, header, params);
        // Feedback is recorded before unwrapping, so both a null response and a non-accepted
        // status code show up in the project's FeedBackService.
        setFeedBackError(url, response, project);
        if (response != null) {
            return Optional.of(response);
        }
        log.error("Get request failed, response is null!");
        return Optional.empty();
    }

    public Optional<HttpResponse> syncGet(String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params) {
        // Same GET path as the Project overload, but no feedback entry is written.
        HttpResponse response = getSyncHttpResponse(url, header, params);
        if (response != null) {
            return Optional.of(response);
        }
        log.error("Get request failed, response is null!");
        return Optional.empty();
    }

    public Optional<HttpResponse> syncGet(String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params, Consumer<SdkException> onError) {
        // Goes through the four-argument getSyncHttpResponse, which makes a single call outside
        // the retry loop and reports SDK errors to onError.
        HttpResponse response = getSyncHttpResponse(url, header, params, onError);
        if (response != null) {
            return Optional.of(response);
        }
        log.error("Get request failed, response is null!");
        return Optional.empty();
    }

    public Optional<HttpResponse> syncDelete(Project project, String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params) {
        log.info(LogConfigUtil.getRequestInfo("delete", url, header, params));
        long beginTime = System.currentTimeMillis();
        // The client is created inside the lambda from currentUrl because executeWithRetry may
        // swap the URL between attempts.
        Optional<HttpResponse> httpResponse = executeWithDomainRetry(url, currentUrl -> {
            ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(currentUrl, CredentialType.GLOBAL);
            return client.withMethod(HttpMethod.DELETE).addHeaders(header).addQueryParams(params).syncInvokeHttp();
        });
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Delete request begin at:{}, end at:{}, cost time:{}", beginTime, endTime, endTime - beginTime);

        // An empty result only logs here; setFeedBackError is called just for a response that
        // exists.
        if (httpResponse.isEmpty()) {
            log.error("Delete request failed, response is null!");
            return Optional.empty();
        }
        HttpResponse response = httpResponse.get();
        setFeedBackError(url, response, project);
        return httpResponse;
    }

    private Optional<HttpResponse> executeWithDomainRetry(String url, Function<String, HttpResponse> httpCall) {
        // A null, empty or whitespace-only URL returns empty without any HTTP call.
        if (StringUtils.isBlank(url)) {
            log.error("Invalid url: {}", url);
            return Optional.empty();
        }
        return executeWithRetry(url, httpCall);
    }

    /**
     * Makes at most retryCount + 1 calls. An accepted status returns at once, and any other
     * non-null response is also returned at once. Only a null response leads to another attempt.
     * With retryCount 2, a null, null, null sequence makes three calls; with retryCount 0 the URL
     * is not rewritten and one call is made.
     */
    private Optional<HttpResponse> executeWithRetry(String url, Function<String, HttpResponse> httpCall) {
        HttpResponse response = null;
        int retryCount = OkHttpUtil.getRetryCount(url);
        if(retryCount != 0) {
            // URL rewriting through getAvailableUrl only happens when OkHttpUtil reports a
            // non-zero retry count for this URL.
            url = OkHttpUtil.getAvailableUrl(url);
        }

        for (int i = 0; i <= retryCount; i++) {
            log.info("Retrying request, attempt {}/{}", i + 1, MAX_RETRY_COUNT);
            response = httpCall.apply(url);
            if (response != null && OkHttpUtil.checkResponseCode(response.getStatusCode())) {
                return Optional.of(response);
            }
            // 第一次请求时进行企业健康发现
            if (i == 0 && !url.contains("snap-engine/health") &&
               (url.contains(TsBotServiceUtil.getApigUrl()) || url.contains(TsBotServiceUtil.getApigUrlBak()))) {
                // Only after the first attempt fails, only for URLs containing one of the two APIG
                // base URLs, and never for URLs containing snap-engine/health, the URL is replaced
                // by whatever OkHttpUtil.getUrlAfterCheck returns.
                url = OkHttpUtil.getUrlAfterCheck(url);
            }
            if (response != null) {
                // A non-null response with a rejected status is handed back unchanged, so callers
                // see the server's error code rather than another attempt.
                return Optional.of(response);
            }
        }
        // Reached only when every attempt returned null, or when the loop never ran, so this
        // always yields empty.
        return Optional.ofNullable(response);
    }

    /**
     * 同步提交Post
     *
     * @param traceId traceId
     * @param url url
     * @param requestBody body
     */
    public Optional<HttpResponse> applySyncPost(Project project, @org.jetbrains.annotations.Nullable String traceId,
        String url, String requestBody, Consumer<SdkException> onError, AgentType agentType) {
        HttpResponse response = getPostHttpResponse(traceId, url, requestBody, onError, agentType);
        // 展示异常
        setFeedBackError(url, response, project);
        if (response != null) {
            log.debug("response is:{}", LogConfigUtil.getPrettyStrFromStr(response.getBodyAsString()));
            return Optional.of(response);
        }
        log.error("Post request failed, response is null!");
        return Optional.empty();
    }

    /**
     * 同步提交Post
     *
     * @param traceId traceId
     * @param url url
     * @param requestBody body
     */
    public Optional<HttpResponse> applySyncPost(@org.jetbrains.annotations.Nullable String traceId,
        String url, String requestBody, Consumer<SdkException> onError, AgentType agentType) {
        HttpResponse response = getPostHttpResponse(traceId, url, requestBody, onError, agentType);
        if (response != null) {
            // Debug logging formats the body through getPrettyStrFromStr; this overload writes no
            // feedback entry.
            log.debug("response is:{}", LogConfigUtil.getPrettyStrFromStr(response.getBodyAsString()));
            return Optional.of(response);
        }
        log.error("Post request failed, response is null!");
        return Optional.empty();
    }

    HttpResponse getPostHttpResponse(@org.jetbrains.annotations.Nullable String traceId, String url,
        String requestBody, Consumer<SdkException> onError, AgentType agentType) {
        // Headers are built once and reused for every attempt, so all attempts carry the same
        // trace id.
        Map<String, String> headers = handleHeaders(traceId, agentType);
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, requestBody));
        long beginTime = System.currentTimeMillis();
        // A one-element array lets the error callback inside the lambda store the exception, since
        // a lambda cannot assign a local variable.
        final SdkException[] lastException = new SdkException[1];
        Optional<HttpResponse> httpResponse = executeWithDomainRetry(url, currentUrl -> {
            ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(currentUrl, CredentialType.GLOBAL);
            return client.withMethod(HttpMethod.POST)
                .addHeaders(headers)
                .withBodyAsString(requestBody)
                .syncInvokeHttp(ex -> lastException[0] = ex);
        });
        if (httpResponse.isEmpty()) {
            log.warn("post request failed'");
            // onError is called only when both the callback and a captured exception exist, and it
            // receives only the exception from the last attempt that raised one.
            if (ObjectUtils.isNotEmpty(onError) && ObjectUtils.isNotEmpty(lastException[0])) {
                onError.accept(lastException[0]);
            }
            // Returns null rather than Optional; applySyncPost converts it to Optional.empty.
            return null;
        }
        HttpResponse response = httpResponse.get();
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Post request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        return response;
    }

    public Optional<HttpResponse> applySyncPut(@org.jetbrains.annotations.Nullable String traceId, String url,
        String requestBody, Consumer<SdkException> onError, AgentType agentType) {
        // No Project parameter, so no feedback entry is recorded for PUT requests made this way.
        HttpResponse response = getPutHttpResponse(traceId, url, requestBody, onError, agentType);
        if (response != null) {
            log.debug("response is:{}", LogConfigUtil.getPrettyStrFromStr(response.getBodyAsString()));
            return Optional.of(response);
        }
        log.error("Put request failed, response is null!");
        return Optional.empty();
    }

    HttpResponse getPutHttpResponse(@org.jetbrains.annotations.Nullable String traceId, String url, String requestBody,
        Consumer<SdkException> onError, AgentType agentType) {
        Map<String, String> headers = handleHeaders(traceId, agentType);
        log.info(LogConfigUtil.getRequestInfo("put", url, headers, requestBody));
        long beginTime = System.currentTimeMillis();
        // Unlike POST, the call has no error callback, so SDK exceptions are not captured for
        // onError.
        Optional<HttpResponse> httpResponse = executeWithDomainRetry(url, currentUrl -> {
            ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(currentUrl, CredentialType.GLOBAL);
            return client.withMethod(HttpMethod.PUT)
                .addHeaders(headers)
                .withBodyAsString(requestBody)
                .syncInvokeHttp();
        });
        if (httpResponse.isEmpty()) {
            log.warn("put request failed");
            // Elapsed time is logged only for a present response; failures log just a warning.
            return null;
        }
        HttpResponse response = httpResponse.get();
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Put request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        return response;
    }

    /**
     * getSyncHttpResponse
     *
     * @param url url
     * @param params params
     * @return HttpResponse
     */
    HttpResponse getSyncHttpResponse(String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params) {
        log.info(LogConfigUtil.getRequestInfo("get", url, header, params));
        long beginTime = System.currentTimeMillis();
        // Query parameters and headers are attached on every attempt, against whichever URL
        // executeWithRetry currently holds.
        Optional<HttpResponse> httpResponse = executeWithDomainRetry(url, currentUrl -> {
            ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(currentUrl, CredentialType.GLOBAL);
            return client.withMethod(HttpMethod.GET).addHeaders(header).addQueryParams(params).syncInvokeHttp();
        });
        if (httpResponse.isEmpty()) {
            log.warn("getSyncHttpResponse failed");
            return null;
        }
        HttpResponse response = httpResponse.get();
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Get request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        return response;
    }

    HttpResponse getSyncHttpResponse(String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params, Consumer<SdkException> onError) {
        // The URL is resolved once, and one call is made without executeWithDomainRetry, so there
        // is no blank-URL check, no health-based URL switch and no repeat; SDK errors go to
        // onError.
        url = OkHttpUtil.getAvailableUrl(url);
        log.info(LogConfigUtil.getRequestInfo("get", url, header, params));
        long beginTime = System.currentTimeMillis();
        ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
            .getClientWithCredential(url, CredentialType.GLOBAL);
        HttpResponse response =
            client.withMethod(HttpMethod.GET).addHeaders(header).addQueryParams(params).syncInvokeHttp(onError);
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Get request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        return response;
    }

    public Optional<HttpResponse> syncPutWithoutAuth(Project project, String url, Map<String, String> header,
        LinkedHashMap<String, List<String>> params) {
        // The log line uses fixed text in place of the URL, so the upload address is not written
        // to the log.
        log.info(LogConfigUtil.getRequestInfo("put", "temp upload url", header, params));
        long beginTime = System.currentTimeMillis();
        Optional<HttpResponse> httpResponse = executeWithDomainRetry(url, currentUrl -> {
            // Uses getClient instead of getClientWithCredential and sends with
            // syncInvokeHttpWithoutAuth; only headers go with the request, and params appear
            // solely in the log line.
            ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClient(currentUrl);
            return client.withMethod(HttpMethod.PUT).addHeaders(header).syncInvokeHttpWithoutAuth();
        });
        if (!httpResponse.isPresent()) {
            log.warn("syncDelete failed");
            return Optional.empty();
        }
        HttpResponse response = httpResponse.get();
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Put request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        // Feedback is written only once a response exists; an empty result returns earlier without
        // a feedback entry.
        setFeedBackError(url, response, project);
        if (response != null) {
            return Optional.of(response);
        }
        log.error("Put request failed, response is null!");
        return Optional.empty();
    }

    private void setFeedBackError(String url, final HttpResponse response, Project project) {
        // Without a project there is no FeedBackService to write to, so nothing is recorded.
        if (project == null)
            return;
        if (response == null) {
            // A null response is recorded as an "HttpResponse is empty" entry for the URL, with no
            // status code.
            FeedBackService.getInstance(project).addError("URL: " + url + " HttpResponse is empty");
            return;
        }
        int responseCode = response.getStatusCode();
        String responseBody = response.getBodyAsString();
        // Which codes count as accepted is decided by OkHttpUtil.checkResponseCode; any other code
        // is recorded together with the full response body.
        if (!OkHttpUtil.checkResponseCode(responseCode)) {
            FeedBackService.getInstance(project)
                .addError("URL: " + url + " HTTP CODE: " + responseCode + "; " + responseBody);
        }
    }

    public static Map<String, String> handleHeaders(@org.jetbrains.annotations.Nullable String traceId,
        AgentType agentType) {
        Map<String, String> headers = new HashMap<>();
        // The agent-type header is sent only when an agent type is given.
        if (agentType != null) {
            headers.put("agent-type", agentType.getType());
        }
        headers.put("x-snap-traceid",
            StringUtils.isNotBlank(traceId) ? traceId : TsBotServiceUtil.getNewTraceId());
        headers.put("Accept-Encoding", "");
        headers.put("X-Language", I18nUtil.getXLanguage());
        // The auth token header is added only when the bundle's "token" message is non-empty.
        if (!CommonBundle.message("token").isEmpty()) {
            headers.put("x-auth-token", CommonBundle.message("token"));
        }
        // Plugin info headers are added last, so any of them with the same name replaces a header
        // set above.
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    /**
     * 设置Otlp接口中的必要参数
     *
     * @param headers 需要设置对应参数的map
     */
    public static void setOtHeader(Map<String, String> headers) {
        // Overwrites any existing span and trace id entries; USER_PROMPT must already be set, or
        // the chained getter call fails with a NullPointerException.
        headers.put("x-ot-span-id", LoginService.getInstance()
            .getUSER_PROMPT()
            .getSpanId());
        headers.put("x-ot-trace-id", getInstance().getUSER_PROMPT().getTraceId());
    }

    /**
     * 展示登录的气泡
     *
     * @param project 当前项目
     * @param notifyMessage 提示信息
     * @param action 操作
     */
    public void showLoginTip(Project project, String notifyMessage, NotificationAction action) {
        // The plugin name is used as the notification title, and the warning stays visible instead
        // of fading out.
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(), notifyMessage, action);
    }

    /**
     * 展示登录的气泡
     *
     * @param project 当前项目
     * @param notifyMessage 提示信息
     * @param action 操作
     */
    public void showLoginTipListWithClose(Project project, String notifyMessage, NotificationAction action) {
        // Adds a second action next to the caller's action; clicking it expires the notification
        // and turns off the persisted shouldTip flag.
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(), notifyMessage, action,
            new NotificationAction(I18nBundle.message("non.tip.title")) {
                /**
                 * 每个 Action 的操作，不管点击哪一个动作，最终的目的有两个：
                 * 1. 执行对应逻辑处理
                 * 2. 隐藏当前 Notification
                 */
                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    // 过期后就不再显示
                    notification.expire();
                    // Stored in the persistent state so the choice is kept beyond this
                    // notification.
                    CodeElfPersistentState.getInstance().shouldTip = false;
                }
            });
    }

    /**
     * 用户主动取消登录
     */
    public void cancelLogin() {
        log.info("cancel login");
        // Only clears the toolkit's logging-in flag; the login flag and user fields of this
        // service are left unchanged.
        com.huawei.toolkit.service.LoginService.getInstance().getIsLoggingIn().set(false);
    }

    /**
     * 显示登录菜单
     *
     * @param project 当前项目
     */
    public void showLoginDialog(Project project) {

        // Runs later on the event dispatch thread; if no tool window with this id is registered in
        // the project, nothing happens.
        ApplicationManager.getApplication()
            .invokeLater(() -> {
                ToolWindow toolWindow = ToolWindowManager.getInstance(project)
                    .getToolWindow("huawei.codespiritToolWindow");
                if (toolWindow != null) {
                    toolWindow.show();
                }
            });
    }

    /**
     * stop local log in server
     */
    public void stopServer() {
        // Delegates to the toolkit login service's stopServer.
        com.huawei.toolkit.service.LoginService.getInstance().stopServer();
    }

    /**
     * hc鉴权需要的用户id
     *
     * @return 用户id
     */
    public String getUserIdForHC() {
        final TokenInfo userInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        // Without a token this and getDomainIdForHC both return the same placeholder string
        // "undefined_user_domain".
        if (Objects.nonNull(userInfo)) {
            return userInfo.getUserId();
        }
        return "undefined_user_domain";
    }

    /**
     * hc鉴权需要的用户域id
     *
     * @return 用户域id
     */
    public String getDomainIdForHC() {
        final TokenInfo userInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        // Reads the domain id from the toolkit token, not from the domainId field of this class,
        // so it does not depend on the login flag.
        if (Objects.nonNull(userInfo)) {
            return userInfo.getDomainId();
        }
        return "undefined_user_domain";
    }

    public boolean isInternational() {
        // The international setting is kept by the toolkit login service; this getter and the
        // setter below only forward to it.
        return com.huawei.toolkit.service.LoginService.getInstance().isInternational();
    }

    public void setInternational(boolean isInternational) {
        com.huawei.toolkit.service.LoginService.getInstance().setInternational(isInternational);
    }

    public OtlpContext getUSER_PROMPT() {
        return USER_PROMPT;
    }

    public void setUSER_PROMPT(OtlpContext USER_PROMPT) {
        this.USER_PROMPT = USER_PROMPT;
    }
}
