/*
 * Fluent HTTP client over the cloud SDK. Every with/add method except withRegionId writes into one
 * shared requestBuilder, and syncInvokeHttp builds a request from it, decides whether to
 * authenticate, and passes it to sendRequest. When credentials apply, processAuthParams first adds
 * a project or domain header from the current login, then the credential object processes the
 * request before DefaultHttpClient sends it. The builder is kept between calls, so headers and
 * parameters from one call, including added auth headers, remain for the next. Failures surface as
 * a null response, optionally reported to an error callback.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.exception.ConnectionException;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;
import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKClient implements ClientApi {
    private static final Logger log = LoggerFactory.getLogger(SDKClient.class);

    /**
     * Created once in init with the proxy settings read at that moment; used both to send requests
     * and by the credential step in sendRequest.
     */
    protected DefaultHttpClient httpClient;

    /**
     * Null when the single-argument constructor is used, which makes syncInvokeHttp skip
     * credentials and processAuthParams return the request unchanged.
     */
    protected CredentialType credentialType;

    /**
     * Shared mutable state: the fluent setters and both auth-param helpers write here, and each
     * invoke builds a fresh HttpRequest from its current contents.
     */
    protected HttpRequest.HttpRequestBuilder requestBuilder;

    protected String regionId;

    /**
     * 构造函数，初始化 SDKClient 实例。
     *
     * @param endpoint            请求的终点地址
     * @param credentialType      凭证类型，可以是全局或基本认证
     * @param apiReportFormat     API 报告格式
     */
    public SDKClient(String endpoint, CredentialType credentialType, String apiReportFormat) {
        this.init(endpoint, apiReportFormat);
        this.credentialType = credentialType;

        log.info("Successfully initialized SDKClient with endpoint: {}, credentialType: {}",
                CommonUtil.cleanSensitiveWords(endpoint), credentialType.name());
    }

    /**
     * 构造函数，用于初始化带有指定终点的 SDK 客户端。
     *
     * @param endpoint 终点字符串，表示服务的具体地址
     */
    public SDKClient(String endpoint) {
        this.init(endpoint, "");

        log.info("Successfully initialized SDKClient without credentialType, endpoint: {}",
                CommonUtil.cleanSensitiveWords(endpoint));
    }

    /**
     * Runs from both constructors, so the endpoint and optional User-Agent become the builder's
     * starting state; for apiReportFormat "x" the header is "DevKit-IntelliJ:x", and a blank value
     * adds no header.
     */
    private void init(String endpoint, String apiReportFormat) {
        this.requestBuilder = HttpRequest.newBuilder().withEndpoint(endpoint);
        if (StringUtils.isNotBlank(apiReportFormat)) {
            this.requestBuilder.addHeader("User-Agent", String.format("DevKit-IntelliJ:%s", apiReportFormat));
        }
        this.httpClient = new DefaultHttpClient(ProxyHelper.getProxyConfigFromSetting());
    }

    @Override
    public SDKClient withPath(String path) {
        this.requestBuilder.withPath(path);
        return this;
    }

    @Override
    public SDKClient withContentType(String contentType) {
        this.requestBuilder.withContentType(contentType);
        return this;
    }

    @Override
    public SDKClient withMethod(HttpMethod method) {
        this.requestBuilder.withMethod(method);
        return this;
    }

    @Override
    public SDKClient withBodyAsString(String bodyAsString) {
        this.requestBuilder.withBodyAsString(bodyAsString);
        return this;
    }

    @Override
    public SDKClient withBody(InputStream body) {
        this.requestBuilder.withBody(body);
        return this;
    }

    @Override
    public SDKClient addQueryParams(LinkedHashMap<String, List<String>> queryParam) {
        queryParam.forEach((key, value) -> this.requestBuilder.addQueryParam(key, value));
        return this;
    }

    @Override
    public SDKClient addQueryParam(String key, List<String> value) {
        this.requestBuilder.addQueryParam(key, value);
        return this;
    }

    @Override
    public SDKClient addHeader(String key, String value) {
        this.requestBuilder.addHeader(key, value);
        return this;
    }

    @Override
    public SDKClient addHeaders(Map<String, String> headers) {
        this.requestBuilder.addHeaders(headers);
        return this;
    }

    @Override
    public SDKClient addPathParams(LinkedHashMap<String, Object> pathParam) {
        this.requestBuilder.addPathParam(pathParam);
        return this;
    }

    @Override
    public SDKClient addPathParam(String key, Object value) {
        this.requestBuilder.addPathParam(key, value);
        return this;
    }

    @Override
    public SDKClient addFormDataPart(String name, FormDataPart formDataPart) {
        this.requestBuilder.addFormDataPart(name, formDataPart);
        return this;
    }

    @Override
    public SDKClient withFormDataPart(Map<String, FormDataPart<?>> formData) {
        this.requestBuilder.withFormDataPart(formData);
        return this;
    }

    @Override
    public SDKClient withRegionId(String regionId) {
        // Kept on the client rather than the builder because it is not sent directly;
        // processBasicAuthParams matches it against project names.
        this.regionId = regionId;
        return this;
    }

    @Override
    public HttpResponse syncInvokeHttp() {
        return syncInvokeHttp(null);
    }

    @Override
    public HttpResponse syncInvokeHttpWithoutAuth() {
        try {
            HttpRequest req = this.requestBuilder.build();
            // Null credentials make sendRequest skip processAuthParams and signing; errors return
            // null with no callback.
            return this.sendRequest(req, null);
        } catch (SdkException ex) {
            return null;
        }
    }

    @Override
    public HttpResponse syncInvokeHttp(Consumer<SdkException> errorCallback) {
        try {
            HttpRequest req = this.requestBuilder.build();
            // Auth is applied only when no Authorization header was set and a credential type
            // exists; otherwise the request goes out as built.
            boolean isNeedAuth = StringUtils.isBlank(req.getHeader("Authorization")) && ObjectUtils.isNotEmpty(credentialType);
            return this.sendRequest(req, isNeedAuth ? CommonUtil.initCredential(credentialType) : null);
        } catch (SdkException ex) {
            // Failures while building, creating credentials or sending all land here; the callback
            // sees the exception, but the caller still gets null.
            if (ObjectUtils.isNotEmpty(errorCallback)) {
                errorCallback.accept(ex);
            }
            return null;
        }
    }

    /**
     * Returns the response as received, even for error statuses, so callers must check the status
     * code; null is returned when the client produced no response.
     */
    protected HttpResponse sendRequest(HttpRequest req, AbstractCredentials credentials) {
        try {
            if (ObjectUtils.isNotEmpty(credentials)) {
                // The project or domain header is added before processAuthRequest so the
                // credential step receives a request already carrying it; the helper may rebuild
                // from the shared builder instead of editing req.
                req = processAuthParams(req);
                // processAuthRequest returns a future; get() blocks until it completes and may
                // throw InterruptedException or ExecutionException, caught below.
                req = credentials.processAuthRequest(req, this.httpClient).get();
            }

            HttpResponse res = this.httpClient.syncInvokeHttp(req);
            if (ObjectUtils.isEmpty(res)) {
                log.error("[RESPONSE:NULL] {}", getRequestLogMsg(req));
                return res;
            }

            int statusCode = res.getStatusCode();
            // Statuses 200 through 399 count as success; for example 404 is logged with the
            // anonymized body while 302 is not, and both are returned.
            if (statusCode < 200 || statusCode >= 400) {
                log.error("[RESPONSE:{}] {}, response:{}", statusCode, getRequestLogMsg(req), CommonUtil.anonymize(res.getBodyAsString()));
            }
            return res;
        } catch (InterruptedException | ExecutionException | ConnectionException ex) {
            log.error("[EXCEPTION] {}, Execute request switch error, ", getRequestLogMsg(req), ex);
            throw new SdkException(ex);
        } catch (Exception ex) {
            log.error("[EXCEPTION] {}, Execute request got {}!", getRequestLogMsg(req), ex.getClass(), ex);
            throw new SdkException(ex);
        }
    }

    /**
     * Picks the header by credential type: BASIC needs a region-matched project id, any other type
     * uses the domain id; with no credential type or no logged-in user the request is returned
     * unchanged.
     */
    protected HttpRequest processAuthParams(HttpRequest httpRequest) {
        if (ObjectUtils.isEmpty(this.credentialType)) {
            return httpRequest;
        }

        LoginInfo userInfo = LoginService.getInstance().getLoginInfo().getValue();
        if (ObjectUtils.isEmpty(userInfo)) {
            log.info("Credential type is {}, but not logged in.", credentialType.name());
            return httpRequest;
        }

        if (CredentialType.BASIC.equals(credentialType)) {
            return processBasicAuthParams(httpRequest, userInfo);
        } else {
            return processGlobalAuthParams(userInfo);
        }
    }

    protected HttpRequest processBasicAuthParams(HttpRequest httpRequest, @NotNull LoginInfo userInfo) {
        if (StringUtils.isEmpty(this.regionId)) {
            log.warn("Didn't set regionId while using Basic credential.");
            return httpRequest;
        }

        if (CollectionUtils.isEmpty(userInfo.getProjects())) {
            log.info("No projects exists in user: {}, id: {}.", userInfo.getUserName(), userInfo.getId());
            return httpRequest;
        }

        // Takes the first project whose name equals regionId; for regionId "r1" and projects "r0"
        // and "r1" it picks the id of "r1", and with no match the empty default leaves the request
        // without X-Project-Id.
        String projectId = userInfo.getProjects().stream()
                .filter(project -> regionId.equals(project.getName())).map(ProjectResult::getId).findFirst().orElse("");
        if (StringUtils.isEmpty(projectId)) {
            log.info("No project found in user: {}, id: {}, region: {}.", userInfo.getUserName(), userInfo.getId(), regionId);
            return httpRequest;
        }
        // Written to the shared builder, so the header stays on later requests from this client;
        // the result is a new build, not the request passed in.
        this.requestBuilder.addHeader("X-Project-Id", projectId);
        return this.requestBuilder.build();
    }

    protected HttpRequest processGlobalAuthParams(@NotNull LoginInfo userInfo) {
        // An empty domain id adds nothing, but the request is still rebuilt from the builder.
        if (StringUtils.isNotEmpty(userInfo.getDomainId())) {
            this.requestBuilder.addHeader("X-Domain-Id", userInfo.getDomainId());
        }
        return this.requestBuilder.build();
    }

    /**
     * Builds a one-line log description: endpoint and method always, then path params, query
     * params and body only when non-blank, each passed through an anonymizer; a null request
     * yields an empty string.
     */
    protected String getRequestLogMsg(HttpRequest req) {
        if (ObjectUtils.isEmpty(req)) {
            return "";
        }

        StringBuilder sb = new StringBuilder("Endpoint:").append(CommonUtil.anonymizeId(req.getEndpoint()))
                .append(", Method:").append(req.getMethod());
        if (StringUtils.isNotBlank(req.getPathParamsString())) {
            sb.append(", PathParams:").append(CommonUtil.anonymizeId(req.getPathParamsString()));
        }
        if (StringUtils.isNotBlank(req.getQueryParamsString())) {
            sb.append(", QueryParams:").append(CommonUtil.anonymizeId(req.getQueryParamsString()));
        }
        if (StringUtils.isNotBlank(req.getBodyAsString())) {
            sb.append(", Body:").append(CommonUtil.anonymize(req.getBodyAsString()));
        }
        return sb.toString();
    }
}
