/*
 * Wraps the plugin's calls to identity and token endpoints. It looks up the signed-in user's
 * domain and projects, gets tokens by password, ticket or OAuth authorization code, and renews
 * them according to the login type. It also reports and checks device session records. Most calls
 * go through HcsClient or an SDK client and are parsed by CommonUtil.callApi. The OAuth code and
 * refresh-token paths instead send a form-encoded POST with a DPoP header through java.net.http
 * and parse the reply by hand. The singleton keeps mutable deviceInfo and sessionManageUrl, which
 * the session methods read; when deviceInfo is empty they skip the network.
 */
package com.huawei.toolkit.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.TokenResponse;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.bean.login.GlobalCredential;
import com.huawei.toolkit.bean.login.ICredentials;
import com.huawei.toolkit.bean.login.IIDEntity;
import com.huawei.toolkit.bean.login.JWTPayload;
import com.huawei.toolkit.bean.login.LoginContext;
import com.huawei.toolkit.client.CredentialClient;
import com.huawei.toolkit.config.ExtensionConfig;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.helper.TokenHelper;
import com.huawei.toolkit.impl.BaseToolkitApiClientManager;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huawei.toolkit.util.ConfigPropertiesKey;
import com.huawei.toolkit.util.ConfigUtils;
import com.huawei.toolkit.util.DPoPKeyGenerator;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.Credential;
import com.huaweicloud.sdk.iam.v3.model.Domains;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListAuthDomainsResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调API
 */
public class ApiService {
    private static final Logger log = LoggerFactory.getLogger(ApiService.class);
    private static final ApiService INSTANCE = new ApiService();
    private static final Gson GSON = new Gson();
    /**
     * Fixed headers for the third-party token endpoints. The static block fills this map once, and
     * each request copies it into a fresh map, so per-request changes never reach it.
     */
    private static final Map<String, String> HAIER_HEADERS = new HashMap<>();
    /**
     * Counted in seconds. requestToken uses this value both as the connect timeout and as the
     * timeout for the whole request.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 3000;
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    /**
     * Device description that the session methods post and query. The setter replaces the map by
     * reference, and the background task in sendSessionManageRecored writes request_time into
     * whichever map is held at that moment.
     */
    private Map<String, Object> deviceInfo = new HashMap<>();
    private String sessionManageUrl;

    static {
        HAIER_HEADERS.put("MK-T-Secret", CommonConstants.MK_T_SECRET);
        HAIER_HEADERS.put("X-Request-IP", "127.0.0.1");
    }

    /**
     * The instance is created eagerly when the class loads, so every caller shares the same
     * deviceInfo and sessionManageUrl.
     */
    public static ApiService getInstance() {
        return INSTANCE;
    }

    /**
     * 查看用户信息
     *
     * @return Domains
     */
    public Optional<Domains> getLoginUserInfo(LoginType loginType) {
        // The request is signed with the global credential. A failed call or a failed parse gives
        // an empty Optional, which becomes null here.
        KeystoneListAuthDomainsResponse result = this.callIamApi(CommonConstants.IAM_DOMAIN_URL, loginType,
                KeystoneListAuthDomainsResponse.class).orElse(null);
        if (ObjectUtils.isEmpty(result)) {
            return Optional.empty();
        }
        // 无域信息时返回Guest
        if (ObjectUtils.isEmpty(result.getDomains())) {
            // A placeholder enabled domain named Guest, so callers still get a non-empty result
            // when the account lists no domains.
            return Optional.ofNullable(new Domains().withName("Guest").withEnabled(true));
        }
        // Only the first domain is used, in the order the server returned them.
        return Optional.ofNullable((result.getDomains().get(0)));
    }

    private HcsClient getNewIamClient(String api) {
        // A new client is built for each call, so headers and bodies from earlier requests are not
        // carried over.
        return new HcsClient(api);
    }

    /**
     * 登录服务
     *
     * @return HttpResponse
     */
    public HttpResponse getLoginUserToken() {
        // Password token request. The tenant name is used both as the user's domain and as the
        // scope domain.
        ClientApi client = getNewIamClient(CommonConstants.IAM_TOKEN_URL);
        // 字段值经Gson转义为JSON字符串
        client.withMethod(HttpMethod.POST).withBodyAsString(
                String.format("{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{\"domain\":{\"name\":%s},\"name\":%s,\"password\":%s}}},\"scope\":{\"domain\":{\"name\":%s}}}}",
                GSON.toJson(IamLoginHelper.getTenantName()), GSON.toJson(IamLoginHelper.getUsername()),
                GSON.toJson(IamLoginHelper.getPassword()), GSON.toJson(IamLoginHelper.getTenantName())));
        // If the response is null, the 201 check below is skipped and isValidResponse then rejects
        // it.
        HttpResponse response = client.syncInvokeHttp();
        // Only 201 counts as success when creating a token. Any other status, 200 included, is
        // logged with the response body and returns null.
        if (ObjectUtils.isNotEmpty(response) && 201 != response.getStatusCode()) {
            // 返回值码不为201,记录日志
            String responseBody = response.getBodyAsString();
            log.error("login error: {} status code: {}", responseBody, response.getStatusCode());
            return null;
        }

        if (!isValidResponse(response)) {
            log.info("Fail to get user token information for IAM from {}.", "/v3/auth/tokens");
            return null;
        }

        return response;
    }

    /**
     * Accepts 2xx and 3xx and rejects null. For example, 302 passes and 400 fails.
     */
    private boolean isValidResponse(HttpResponse response) {
        if (ObjectUtils.isEmpty(response)) {
            return false;
        }
        int tokenResponseCode = response.getStatusCode();
        return tokenResponseCode >= 200 && tokenResponseCode < 400;
    }

    /**
     * 刷新登录服务
     *
     * @return HttpResponse
     */
    public HttpResponse renewIamToken(String token) {
        ClientApi client = getNewIamClient(CommonConstants.IAM_ENDPOINT + "/v3.0/OS-CREDENTIAL/securitytokens");
        // Asks for a token that lasts 86400 seconds (one day), based on the existing token id.
        String parameter = String.format(
            "{\"auth\":{\"identity\":{\"methods\":[\"token\"],\"token\":{\"id\":\"%s\",\"duration_seconds\":%s}}}}",
            token, 86400);

        client.withMethod(HttpMethod.POST).withBodyAsString(parameter);
        HttpResponse response = client.syncInvokeHttp();
        if (!isValidResponse(response)) {
            log.info("Fail to renew user token information for IAM from {}.", "/v3/auth/tokens");
            return null;
        }

        return response;
    }

    /**
     * 查询projects和links
     *
     * @return KeystoneListProjectsResponse的响应对象
     */
    public KeystoneListProjectsResponse getProjectsAndLinks(LoginType loginType) {
        // Returns null when the call or the parse fails.
        return this.callIamApi(CommonConstants.IAM_PROJECTS_URL, loginType, KeystoneListProjectsResponse.class)
            .orElse(null);
    }

    /**
     * 通过页面ticket获取token
     *
     * @param ticketId ticket
     * @return 返回TokenInfo
     */
    public TokenInfo getTokenByTicket(String ticketId, String secret) {
        // On this build the ticket is sent as a JSON POST body with no extra headers, and the
        // token is read from the TokenResponse wrapper.
        if (CommonConstants.IS_PLUGIN_HCS) {
            String api = ConfigUtils.getPropertyBySite(ConfigPropertiesKey.CLOUDIDE_ENDPOINT);
            Map<String, Object> body = new HashMap<>();
            body.put("ticket_id", ticketId);
            return this.getToken(api, new HashMap<>(), body);
        }
        // Otherwise the configured endpoint is a format template. The ticket fills the first
        // placeholder and the secret the second, and the URL is then fetched with GET.
        if (StringUtils.isNotBlank(secret)) {
            String api = String.format(ConfigUtils.getPropertyBySite(ConfigPropertiesKey.CLOUDIDE_ENDPOINT), ticketId,
                secret);
            return getNewToken(api);
        }

        // 密钥为空时仅用ticket拼接地址
        String api = String.format(ConfigUtils.getPropertyBySite(ConfigPropertiesKey.CLOUDIDE_ENDPOINT), ticketId);
        return getNewToken(api);
    }

    public TokenInfo getTokenByThird(String ticketId) {
        // Sends the ticket as a JSON body with the shared third-party headers. The token comes
        // back inside TokenResponse.result.
        String api = CommonConstants.THIRD_ENDPOINT + CommonConstants.THIRD_GET_TOKEN_URL;
        Map<String, String> headers = new HashMap<>();
        headers.putAll(HAIER_HEADERS);
        Map<String, Object> body = new HashMap<>();
        body.put("ticketId", ticketId);
        return getToken(api, headers, body);
    }

    /**
     * Builds a plain POST client and passes false to callApi. A null response or a failed parse
     * gives null.
     */
    private TokenInfo getToken(String api, Map<String, String> headers, Map<String, Object> body) {
        ClientApi clientApi = this.initClient(api, headers, body);
        TokenResponse response = CommonUtil.callApi(clientApi, TokenResponse.class, false).orElse(null);
        return ObjectUtils.isEmpty(response) ? null : response.getResult();
    }

    /**
     * getNewToken
     *
     * @param api api
     * @return TokenInfo
     */
    private TokenInfo getNewToken(String api) {
        // GET request that carries the plugin's name and version as headers.
        ClientApi client = getNewIamClient(api);
        client.withMethod(HttpMethod.GET).addHeader("Content-Type", "application/json;charset=UTF-8").addHeader(
                "plugin-name", "snap_jetbrains").addHeader(
                "plugin-version", CommonConstants.PLUGIN_VERSION);
        HttpResponse response = client.syncInvokeHttp();
        if (ObjectUtils.isEmpty(response)) {
            return null;
        }
        int statusCode = response.getStatusCode();
        // Any 2xx or 3xx body is converted straight into TokenInfo; other statuses give null.
        if (statusCode >= 200 && statusCode < 400) {
            return CommonUtil.covertToBean(response.getBodyAsString(), TokenInfo.class).get();
        }

        return null;
    }

    /**
     * 刷新token
     *
     * @param oldTokenInfo 源tokenInfo
     * @return TokenInfo
     */
    public TokenInfo renewToken(TokenInfo oldTokenInfo) {
        // Chooses the refresh path by the current login type: WEB uses the OAuth refresh grant,
        // THIRD uses the third-party endpoint, and any other type uses the security-token
        // endpoint.
        if (LoginType.WEB.equals(ToolkitLoginState.getInstance().getLoginType())) {
            return getWebRefreshInfo(oldTokenInfo);
        }
        if (ToolkitLoginState.getInstance().getLoginType() == LoginType.THIRD) {
            return renewTokenByThird();
        }
        // This body has no token id, so the caller is identified by the global credential that
        // getIamClient attaches. The reply is parsed directly as TokenInfo, and oldTokenInfo is
        // not used on this path.
        return refreshToken(CommonConstants.IAM_ENDPOINT + "/v3.0/OS-CREDENTIAL/securitytokens", new HashMap<>(),
            String.format("{\"auth\":{\"identity\":{\"methods\":[\"token\"],\"token\":{\"duration_seconds\":%s}}}}",
                86400), false);
    }

    /**
     * Builds a new TokenInfo from the OAuth refresh result. The old LoginContext is carried over
     * because the next refresh reads its PKCE verifier and DPoP key pair again.
     */
    private TokenInfo getWebRefreshInfo(TokenInfo oldTokenInfo) {
        TokenInfo newTokenInfo = new TokenInfo();
        try {
            TokenResponse refreshToken = refreshToken(oldTokenInfo.getLoginContext(), oldTokenInfo.getRefreshToken());
            newTokenInfo.setSecurityToken(refreshToken.getCredentials().getSecurityToken());
            newTokenInfo.setAccess(refreshToken.getCredentials().getAccessKeyId());
            newTokenInfo.setSecret(refreshToken.getCredentials().getSecretAccessKey());
            newTokenInfo.setExpiresAt(refreshToken.getCredentials().getExpiration());
            newTokenInfo.setLoginContext(oldTokenInfo.getLoginContext());
            // The refresh token returned by this call replaces the old one.
            newTokenInfo.setRefreshToken(refreshToken.getRefreshToken());
            newTokenInfo.setCredential(getCredential(refreshToken.getCredentials()));
            return newTokenInfo;
        } catch (Exception exception) {
            // Network failures found anywhere in the cause chain are rethrown as RuntimeException,
            // so callers can tell an offline state apart from a rejected refresh. Any other
            // failure returns null.
            if (isNetworkError(exception)) {
                log.error("Refresh token failed (network error), error: {}", exception.getMessage());
                throw new RuntimeException("Network error during token refresh", exception);
            }
            log.error("Refresh token failed, error: {}", exception.getMessage());
            return null;
        }
    }

    /**
     * 判断是否为网络错误
     */
    private static boolean isNetworkError(Throwable e) {
        // Follows getCause until it returns null. For example, an IOException that wraps an
        // UnknownHostException counts as a network error.
        while (e != null) {
            if (e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Copies the four STS fields into the SDK Credential type used by the IAM model.
     */
    public Credential getCredential(ICredentials credentials) {
        Credential credential = new Credential();
        credential.setAccess(credentials.getAccessKeyId());
        credential.setSecret(credentials.getSecretAccessKey());
        credential.setSecuritytoken(credentials.getSecurityToken());
        credential.setExpiresAt(credentials.getExpiration());
        return credential;
    }

    /**
     * 通过snap-engine服务开区sts进行刷新token
     *
     * @param oldTokenInfo 旧的临时账密
     * @return TokenInfo
     */
    public TokenInfo renewTokenBySnapEngine(TokenInfo oldTokenInfo) {
        // Returns null without any request when there is no old token.
        if (ObjectUtils.isEmpty(oldTokenInfo)) {
            return null;
        }

        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("Content-Type", "application/json");
            }
        };

        // The old temporary access key and security token are exchanged for new ones lasting 86400
        // seconds.
        Map<String, Object> body = new HashMap<String, Object>() {
            {
                put("access", oldTokenInfo.getAccess());
                put("securitytoken", oldTokenInfo.getSecurityToken());
                put("duration_seconds", 86400);
            }
        };

        // Uses a plain client without a global credential, and the reply is parsed directly as
        // TokenInfo.
        return refreshTokenWithCredential(CommonConstants.SNAP_MANAGER_TOKEN_RENEW_URL, headers, body, false, false);
    }

    private TokenInfo renewTokenByThird() {
        String api = CommonConstants.THIRD_ENDPOINT + CommonConstants.THIRD_REFRESH_TOKEN_URL;
        Map<String, String> headers = new HashMap<>();
        headers.putAll(HAIER_HEADERS);
        // Reads the stored token JSON and sends its access key, secret and security token as the
        // third-party key fields.
        TokenInfo tokenInfo = CommonUtil.covertToBean(TokenHelper.getToken(), TokenInfo.class).orElse(null);
        Map<String, String> body = new HashMap<>();
        body.put("thirdSysAccessKey", tokenInfo.getAccess());
        body.put("thirdSysSecretKey", tokenInfo.getSecret());
        body.put("thirdSysToken", tokenInfo.getSecurityToken());
        // The third-party reply is wrapped, so isResponse is true and the token is taken from
        // TokenResponse.result.
        return refreshToken(api, headers, GSON.toJson(body), true);
    }

    /**
     * The request is signed with the global credential (login type null). isResponse decides
     * whether the reply is read as a TokenResponse wrapper or as a bare TokenInfo.
     */
    private TokenInfo refreshToken(String api, Map<String, String> headers, String body, boolean isResponse) {
        ClientApi clientApi = this.getIamClient(api, null);
        clientApi.withMethod(HttpMethod.POST).addHeaders(headers).withBodyAsString(body);
        if (isResponse) {
            TokenResponse tokenResponse = CommonUtil.callApi(clientApi, TokenResponse.class, true).orElse(null);
            return ObjectUtils.isEmpty(tokenResponse) ? null : tokenResponse.getResult();
        }
        return CommonUtil.callApi(clientApi, TokenInfo.class, true).orElse(null);
    }

    /**
     * Same as refreshToken, but it uses the unsigned initClient and lets the caller choose the
     * flag passed to callApi.
     */
    private TokenInfo refreshTokenWithCredential(String api, Map<String, String> headers,
                                                 Map<String, Object> body, boolean isResponse, boolean isIamApi) {
        ClientApi clientApi = this.initClient(api, headers, body);
        if (isResponse) {
            TokenResponse tokenResponse = CommonUtil.callApi(clientApi, TokenResponse.class, isIamApi).orElse(null);
            return ObjectUtils.isEmpty(tokenResponse) ? null : tokenResponse.getResult();
        }
        return CommonUtil.callApi(clientApi, TokenInfo.class, isIamApi).orElse(null);
    }

    private ClientApi initClient(String api, Map<String, String> headers, Map<String, Object> body) {
        // The body is serialised with Gson, so map values are written as JSON types; for example,
        // the integer duration stays a number.
        return SDKClientService.getInstance().getClient(api, "")
            .withMethod(HttpMethod.POST).addHeaders(headers).withBodyAsString(GSON.toJson(body));
    }

    private ClientApi getIamClient(String apiUrl, LoginType loginType) {
        // The login type becomes a report string for the client manager, and the client is then
        // given the global credential.
        String apiLoginReport = ApigReportService.getInstance().getApigReportStringForLogin(loginType);
        return new BaseToolkitApiClientManager(apiLoginReport).getClientWithCredential(apiUrl, CredentialType.GLOBAL);
    }

    private <T> Optional<T> callIamApi(String apiUrl, LoginType loginType, Class<T> clazz) {
        ClientApi clientApi = this.getIamClient(apiUrl, loginType);
        // Passes true to callApi, unlike the plain ticket and snap-engine paths.
        return CommonUtil.callApi(clientApi, clazz, true);
    }

    public TokenResponse getTokenByAuthenticationCode(String authorizationCode,
                                                      LoginContext loginContext,
                                                      String serverBaseUrl)
        throws Exception {
        // LinkedHashMap keeps the parameters in insertion order in the encoded form body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("client_id", getOAuthClientId());
        params.put("code", authorizationCode);
        // The PKCE verifier must come from the same LoginContext that started the authorization,
        // otherwise the server rejects the code.
        params.put("code_verifier", loginContext.getPkcePair().getCodeVerifier());
        params.put("grant_type", "authorization_code");
        // redirect_uri must match the value sent in the authorization request, as OAuth 2.0
        // requires.
        params.put("redirect_uri", serverBaseUrl + "/oauth/callback");

        return requestToken(loginContext, params);
    }

    public TokenResponse refreshToken(LoginContext loginContext, String refreshToken)
        throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("client_id", getOAuthClientId());
        // The refresh grant also sends the stored code_verifier from the context.
        params.put("code_verifier", loginContext.getPkcePair().getCodeVerifier());
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        return requestToken(loginContext, params);
    }

    private TokenResponse requestToken(LoginContext context,
                                       Map<String, String> params)
        throws Exception {
        String url = CommonConstants.IAM_STS_OPEN_DOMAIN + CommonConstants.IAM_STS_OPEN_LOGIN_URL;
        String method = "POST";
        // The DPoP payload is tied to the method and URL, which must match the request sent below.
        // Both come from these same two variables.
        JWTPayload payload = DPoPKeyGenerator.generateDpopPayload(method, url);
        // A new proof is built from the context's key pair on every request, so refreshes use the
        // same key as the original code exchange.
        String dpopHeader = DPoPKeyGenerator.generateDpopJWE(context.getDpopKeyPair(), payload);

        // Despite the variable name, this string is sent as the form-encoded POST body, not in the
        // URL.
        String queryString = buildUrlEncodedParams(params);

        try {
            // A new HttpClient is built for each token request, with no shared connection pool or
            // state.
            HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .build();

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("DPoP", dpopHeader)
                .header("Content-Type", CONTENT_TYPE_FORM)
                .POST(HttpRequest.BodyPublishers.ofString(queryString, StandardCharsets.UTF_8))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .build();

            java.net.http.HttpResponse<String> response =
                httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Only 200 is accepted. HttpClient does not follow redirects by default, so 3xx
            // replies also end up here.
            if (response.statusCode() != 200) {
                log.error("Token request failed with status: {}", response.statusCode());
                throw new Exception("GetTokenByAuthenticationCode failed with status: " + response.statusCode());
            }

            String responseBody = response.body();
            if (responseBody == null || responseBody.isEmpty()) {
                throw new Exception("Empty response from getTokenByAuthenticationCode");
            }

            // parseTokenResponse never throws. Unparsable JSON gives an empty TokenResponse, which
            // the credentials check below rejects.
            TokenResponse tokenResponse = parseTokenResponse(responseBody);

            if (tokenResponse.getCredentials() == null) {
                log.error("Invalid token response: missing credentials");
                throw new Exception("Invalid token response: missing credentials");
            }

            return tokenResponse;
        } catch (Exception e) {
            log.error("Token request failed: {}", e.getMessage());
            // The exception is rethrown unchanged, so getWebRefreshInfo can still inspect its
            // cause chain for network errors.
            throw e;
        }
    }

    /**
     * Joins the entries with & and encodes them as UTF-8 form data. For example, client_id "a b"
     * followed by grant_type refresh_token gives "client_id=a+b&grant_type=refresh_token". A null
     * value makes URLEncoder.encode throw NullPointerException.
     */
    private String buildUrlEncodedParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private TokenResponse parseTokenResponse(String body) {
        TokenResponse tokenResponse = new TokenResponse();
        try {
            // Fields are read by their snake_case keys, and missing keys leave nulls. Any failure,
            // such as a non-string value or an empty parse, is logged and the partly filled object
            // is returned.
            Map<String, Object> jsonMap = CommonUtil.covertToBean(body, Map.class).get();

            if (jsonMap.containsKey("credentials")) {
                Map<String, Object> credsMap = (Map<String, Object>) jsonMap.get("credentials");
                ICredentials credentials = new ICredentials();
                credentials.setAccessKeyId((String) credsMap.get("access_key_id"));
                credentials.setSecretAccessKey((String) credsMap.get("secret_access_key"));
                credentials.setSecurityToken((String) credsMap.get("security_token"));
                credentials.setExpiration((String) credsMap.get("expiration"));
                tokenResponse.setCredentials(credentials);
            }
            tokenResponse.setRefreshToken((String) jsonMap.get("refresh_token"));
        } catch (Exception e) {
            log.error("Failed to parse token response: {}", e.getMessage());
        }
        return tokenResponse;
    }

    /**
     * 获取登录用户信息
     *
     * @param credentials 用户密钥信息
     * @return 用户身份信息
     * @throws Exception 异常
     */
    public IIDEntity getUserInfo(ICredentials credentials)
        throws Exception {
        try {
            // The short-lived credentials just obtained are used to sign the user-info request.
            GlobalCredential credential = new GlobalCredential();
            credential.setAk(credentials.getAccessKeyId());
            credential.setSk(credentials.getSecretAccessKey());
            credential.setSecurityToken(credentials.getSecurityToken());

            String userInfoUrl = ConfigUtils.getPropertyBySite(
                ConfigPropertiesKey.CODEARTS_WEB_NEW_URL) + CommonConstants.IAM_STS_OPEN_QUERY_USER_INFO_URL;
            HttpRequest requestParam = HttpRequest.newBuilder()
                .uri(URI.create(userInfoUrl))
                .header("Content-Type", "application/json")
                .GET()
                .build();

            java.net.http.HttpResponse<String> response = CredentialClient.getInstance()
                .createLoginHttpClient(LoginType.WEB)
                .withCredentials(credential)
                .sendRequest(requestParam);
            String responseBody = response.body();
            // The body is checked before the status, so an error status with an empty body is
            // reported as an empty response.
            if (responseBody == null || responseBody.isEmpty()) {
                throw new Exception("Empty response from getUserInfo");
            }

            if (response.statusCode() != 200) {
                throw new Exception("getUserInfo failed with status: " + response.statusCode());
            }

            Map<String, Object> result = CommonUtil.covertToBean(responseBody, Map.class).get();
            // account_id, principal_id and principal_urn are required; account_name may be
            // missing.
            if (result.get("account_id") == null || result.get("principal_id") == null
                || result.get("principal_urn") == null) {
                // The raw body is logged only after anonymize has masked long ids and password
                // fields.
                log.error("getUserInfo failed: missing identity fields, response: {}", anonymize(responseBody));
                throw new Exception("Invalid getUserInfo response: missing identity fields");
            }
            IIDEntity identity = new IIDEntity();
            identity.setAccountId((String) result.get("account_id"));
            identity.setAccountName((String) result.get("account_name"));
            identity.setPrincipalId((String) result.get("principal_id"));
            identity.setPrincipalUrn((String) result.get("principal_urn"));
            return identity;
        } catch (Exception e) {
            log.error("Request for getUserInfo fail !, error: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 敏感信息脱敏
     * <p>
     * 1. password明文直接进行****替换
     * 2. 对accountId、projectId等id类型敏感字段，取id的前四个字符以及后四个字符，中间增加****
     * 3. 对于长度低于20位的不做处理
     *
     * @return 脱敏后的字符串
     */
    public String anonymize(String message) {
        final String REPLACE_CHAR = "****";
        // Matches a run of at least 20 letters, digits or hyphens and keeps the first four and
        // last four characters. For example, "abcd1234efgh5678ijkl" becomes "abcd****ijkl", while
        // a 19-character run is left unchanged.
        final String REPLACE_REG = "([a-zA-Z0-9-]{4})[a-zA-Z0-9-]{12,}([a-zA-Z0-9-]{4})";
        // Only non-empty quoted values after a "password" or "pwd" key are matched.
        final String SENSITIVE_REG = "(\"password\"|\"pwd\")\\s*:\\s*\"[^\"]+\""; // Matches JSON format.

        String result = message;

        // Mask long IDs.
        result = result.replaceAll(REPLACE_REG, "$1" + REPLACE_CHAR + "$2");

        // Mask password.
        result = result.replaceAll(SENSITIVE_REG, "\"$1\": \"" + REPLACE_CHAR + "\"");

        return result;
    }

    private String getOAuthClientId() {
        // The OAuth client id is the extension name from ExtensionConfig, used in both the code
        // and refresh grants.
        return ExtensionConfig.getExtensionName();
    }

    /**
     * 发送会话管理记录
     */
    public void sendSessionManageRecored() {
        // Runs on the IDE's pooled executor so the caller does not block. The guards run inside
        // the task and so see deviceInfo as it is when the task runs.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (CommonConstants.IS_PLUGIN_HCS || ObjectUtils.isEmpty(deviceInfo)) {
                return;
            }
            try {
                // The timestamp is written into the shared map itself, in local time.
                deviceInfo.put("request_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                log.info("Session manager record save deviceInfo: {}", JSONObject.toJSONString(deviceInfo));
                ClientApi clientApi = SDKClientService.getInstance()
                    .getClient(sessionManageUrl, "")
                    .withMethod(HttpMethod.POST)
                    .addHeaders(buildHeaders("PromptCenter"))
                    .withBodyAsString(GSON.toJson(deviceInfo));

                // Failures are only logged; the caller gets no result and there is no retry.
                HttpResponse response = clientApi.syncInvokeHttp();
                if (response == null) {
                    log.error("Post to create session manager records response is empty.");
                    return;
                }

                if (!isValidResponse(response)) {
                    log.error("Session manager record failed, response code: {}", response.getStatusCode());
                    return;
                }

                log.info("Session manager record saved successfully.");
            } catch (Exception e) {
                log.error("Post to create session manager records failed: {}", e.getMessage());
            }
        });
    }

    /**
     * 获取会话管理锁定状态
     *
     * @return 返回true时表示不锁定，false时表示已锁定
     */
    public boolean getSessionManageLoginStatus() {
        // Fails open: empty device info, a null response, a rejected status or any exception all
        // return true (not locked).
        try {
            if (ObjectUtils.isEmpty(deviceInfo)) {
                return true;
            }
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<String, List<String>>();
            // A missing device field makes toString throw, which the catch turns into true.
            queryParams.put("client_type", Collections.singletonList(deviceInfo.get("client_type").toString()));
            queryParams.put("device_name", Collections.singletonList(deviceInfo.get("device_name").toString()));
            queryParams.put("ip_address", Collections.singletonList(deviceInfo.get("ip_address").toString()));
            queryParams.put("client_version", Collections.singletonList(deviceInfo.get("client_version").toString()));
            // Asks for the first page with one entry, so only the first matching session is
            // checked.
            queryParams.put("page", Collections.singletonList("1"));
            queryParams.put("page_size", Collections.singletonList("1"));
            ClientApi clientApi = SDKClientService.getInstance()
                .getClient(sessionManageUrl, "")
                .withMethod(HttpMethod.GET)
                .addQueryParams(queryParams)
                .addHeaders(buildHeaders("PromptCenter"));

            HttpResponse response = clientApi.syncInvokeHttp();
            if (response == null) {
                log.error("Get session manager status response is empty.");
                return true;
            }

            if (!isValidResponse(response)) {
                log.error("Get session manager status failed, response code: {}", response.getStatusCode());
                return true;
            }

            log.info("Get session manager status successfully, response: {}", response.getBodyAsString());
            // Reads data.sessions[0]. A missing path or an empty array throws and therefore
            // returns true.
            JSONObject jsonObject = JSON.parseObject(response.getBodyAsString()).getJSONObject("data")
                .getJSONArray("sessions").getJSONObject(0);
            // A present, non-zero status means locked. A missing status or 0 means unlocked.
            if (jsonObject.containsKey("status") && jsonObject.getIntValue("status") != 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            log.error("Get session manager status failed: " + e.getMessage());
            return true;
        }
    }

    private Map<String, String> buildHeaders(String agentType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("agent-type", agentType);
        // A fresh trace id for each request: a random UUID with its hyphens removed, giving 32 hex
        // characters.
        headers.put("x-snap-traceid", UUID.randomUUID().toString().replaceAll("-", ""));
        return headers;
    }

    public Map<String, Object> getDeviceInfo() {
        // Returns the live map, so changes made by callers affect later session calls.
        return deviceInfo;
    }

    public void setDeviceInfo(Map<String, Object> deviceInfo) {
        // Stores the caller's map by reference; passing null or an empty map turns off both
        // session methods.
        this.deviceInfo = deviceInfo;
    }

    public String getSessionManageUrl() {
        return sessionManageUrl;
    }

    public void setSessionManageUrl(String sessionManageUrl) {
        this.sessionManageUrl = sessionManageUrl;
    }
}
