/*
 * Sends HTTP requests through java.net.http from one shared instance, optionally adding an
 * X-Auth-Token header taken from stored credentials. Callers get the instance with getInstance and
 * chain createLoginHttpClient and withCredentials to set its state before calling sendRequest.
 * Each send builds a fresh HttpClient and, when auth is requested and credentials exist, rebuilds
 * the request with the token header first. Failures are logged and rethrown.
 */
package com.huawei.toolkit.client;

import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.bean.login.GlobalCredential;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 鉴权客户端，用于发送可携带认证信息的HTTP请求
 *
 */
public class CredentialClient {
    private static final Logger logger = LoggerFactory.getLogger(CredentialClient.class);
    /**
     * Created lazily by getInstance; the credentials and login type below live on this one shared
     * object, so a value set by one caller is seen by every later send.
     */
    private static CredentialClient instance;
    private GlobalCredential credentials;
    private LoginType loginType;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private CredentialClient() {
    }

    /**
     * 获取单例实例
     *
     * @return CredentialClient实例
     */
    public static synchronized CredentialClient getInstance() {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new CredentialClient();
        }
        return instance;
    }

    /**
     * 创建登录HTTP客户端
     *
     * @param loginType 登录类型
     * @return CredentialClient实例
     */
    public CredentialClient createLoginHttpClient(LoginType loginType) {
        this.loginType = loginType;
        return this;
    }

    /**
     * 设置认证凭据
     *
     * @param credentials 认证凭据
     * @return CredentialClient实例
     */
    public CredentialClient withCredentials(GlobalCredential credentials) {
        this.credentials = credentials;
        return this;
    }

    /**
     * 设置区域ID
     *
     * @param regionId 区域ID
     * @return CredentialClient实例
     */
    public CredentialClient withRegionId(String regionId) {
        // 区域ID当前不使用
        return this;
    }

    /**
     * 发送HTTP请求（默认不携带认证头）
     *
     * @param request HTTP请求
     * @return HTTP响应
     * @throws Exception 请求异常
     */
    public HttpResponse<String> sendRequest(HttpRequest request) throws Exception {
        return sendRequest(request, false);
    }

    /**
     * 发送HTTP请求
     *
     * @param request HTTP请求
     * @param withAuth 是否携带认证头
     * @return HTTP响应
     * @throws Exception 请求异常
     */
    public HttpResponse<String> sendRequest(HttpRequest request, boolean withAuth) throws Exception {
        try {
            // The 10-second limit covers only establishing the connection; waiting for the
            // response is bounded only by any timeout the request itself carries.
            HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10));

            HttpClient client = builder.build();

            HttpRequest finalRequest = request;

            // 如果需要添加认证信息
            if (withAuth && credentials != null) {
                finalRequest = addAuthHeaders(request);
            }

            return client.send(finalRequest,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Only the message is logged; the same exception is rethrown so the caller still sees
            // the failure.
            logger.error("Request failed: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * HttpRequest is immutable, so a new one is built from the URI, the method and the body
     * (noBody when absent), then the headers; other request settings such as a timeout are not
     * copied.
     */
    private HttpRequest addAuthHeaders(HttpRequest request) {
        // 添加认证头
        Map<String, String> headers = new HashMap<>();
        // With a null token the map stays empty, and the rebuilt request carries only the original
        // headers.
        if (credentials.getSecurityToken() != null) {
            headers.put("X-Auth-Token", credentials.getSecurityToken());
        }

        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(request.uri())
            .method(request.method(), request.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody()));

        // 添加原有headers和新的认证headers
        headers.forEach(builder::header);
        // Original headers with the same name as an added auth header are skipped, so the stored
        // token replaces a caller's X-Auth-Token; e.g. caller value a and stored value b sends
        // only b.
        request.headers().map().forEach((key, values) -> {
            if (!headers.containsKey(key)) {
                values.forEach(value -> builder.header(key, value));
            }
        });

        return builder.build();
    }
}
