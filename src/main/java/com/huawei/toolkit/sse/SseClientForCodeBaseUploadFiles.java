/*
 * Sends multipart upload requests through one shared async HTTP client, and signs them with AK/SK
 * credentials when needed. A caller sets the credential type, attaches parts with
 * withFormDataPart, then calls executeRequest. The parts go into the async RequestBuilder, which
 * is the request actually sent, while the SDK HttpRequestBuilder is what checkNeeAuth inspects and
 * AKSKSigner signs. executeRequest decides whether to load credentials. beforeExecute copies the
 * headers, adds the security token and the signed headers to both builders, and doExecute blocks
 * until the response arrives.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AKSKSigner;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpRequest;

import io.netty.handler.ssl.SslContextBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.netty.ssl.DefaultSslEngineFactory;
import org.asynchttpclient.request.body.multipart.Part;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseClientForCodeBaseUploadFiles {
    private static final Logger log = LoggerFactory.getLogger(SseClientForCodeBaseUploadFiles.class);
    /**
     * Timeouts are in milliseconds: 30 s for the whole request and between reads, 60 s to connect.
     */
    private static final int REQUEST_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 30_000;
    private static final int CONNECT_TIMEOUT = 60_000;
    /**
     * 凭证类型
     */
    protected CredentialType credentialType;

    /**
     * One client is built at class load and shared by every instance. It allows up to 2000
     * connections in total and 500 per host, and uses twice the processor count as IO threads, so
     * 16 threads on 8 cores.
     */
    private static DefaultAsyncHttpClient httpClient = new DefaultAsyncHttpClient(
            new DefaultAsyncHttpClientConfig.Builder()
                    .setSslEngineFactory(initSslFactory())
                    .setRequestTimeout(REQUEST_TIMEOUT)
                    .setReadTimeout(READ_TIMEOUT)
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setMaxConnections(2000)
                    .setMaxConnectionsPerHost(500)
                    .setIoThreadsCount(Runtime.getRuntime().availableProcessors() * 2)
                    .setKeepAlive(true)
                    .build());

    static {
        // The client is static, so it is closed from a JVM shutdown hook. A failure to close is
        // logged and not rethrown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                httpClient.close();
                log.info("[codebase] http client close");
            } catch (Exception e) {
                log.error("[codebase] http client error", e);
            }
        }));
    }

    /**
     * Call this before executeRequest, because a null credentialType makes checkNeeAuth return
     * false and no credentials are loaded.
     */
    public SseClientForCodeBaseUploadFiles withCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
        return this;
    }

    /**
     * Both builders are changed in place. The parts become the body that is sent, and the SDK
     * builder gets the form data and the multipart content type, so the signer sees a multipart
     * request. Returns this for chaining.
     */
    public SseClientForCodeBaseUploadFiles withFormDataPart(List<Part> parts, Map<String, FormDataPart<?>> fromData,
                                                            HttpRequest.HttpRequestBuilder httpRequestBuilder,
                                                            RequestBuilder requestBuilder) {
        requestBuilder.setBodyParts(parts);
        httpRequestBuilder.withFormDataPart(fromData);
        httpRequestBuilder.withContentType("multipart/form-data");
        return this;
    }

    public Response executeRequest(Map<String, String> headers, HttpRequest.HttpRequestBuilder httpRequestBuilder,
                                   RequestBuilder requestBuilder) {
        // Credentials are loaded only when checkNeeAuth passes and headers carries no Authorization
        // value; otherwise null is passed and the request goes out with just the given headers.
        boolean hasAuthHeader = headers.entrySet().stream()
                .anyMatch(e -> "Authorization".equalsIgnoreCase(e.getKey()) && StringUtils.isNotBlank(e.getValue()));
        // For example, a headers map with "authorization" set to a non-blank value matches
        // case-insensitively, so null credentials are passed and the request is not signed.
        return doExecute(!hasAuthHeader && checkNeeAuth(httpRequestBuilder)
                        ? CommonUtil.initCredential(credentialType) : null, headers,
                httpRequestBuilder, requestBuilder);
    }

    /**
     * Returns null instead of throwing on any failure, such as an interrupted wait or a failed
     * execution, so callers must check for null. get() blocks the calling thread until a response
     * arrives or the request timeout ends the request.
     */
    protected Response doExecute(AbstractCredentials credential, Map<String, String> headers,
                                 HttpRequest.HttpRequestBuilder httpRequestBuilder,
                                 RequestBuilder requestBuilder) throws RuntimeException {
        beforeExecute(credential, headers, httpRequestBuilder, requestBuilder);
        Response response;
        try {
            // build() runs after beforeExecute, so the copied headers, the token and the signature
            // headers are all in the sent request.
            CompletableFuture<Response> codebaseFuture = httpClient.executeRequest(requestBuilder.build())
                    .toCompletableFuture();
            response = codebaseFuture.get();
        } catch (Exception e) {
            log.error("[EXCEPTION] upload file failed", e);
            return null;
        }
        return response;
    }

    private void beforeExecute(AbstractCredentials credential, Map<String, String> headers,
                               HttpRequest.HttpRequestBuilder httpRequestBuilder,
                               RequestBuilder requestBuilder) {
        initHeader(headers, httpRequestBuilder, requestBuilder);
        // A null or empty credential leaves only the copied caller headers.
        if (!ObjectUtils.isNotEmpty(credential)) {
            return;
        }
        // The token is added before signing, so it is already in the request that is built and
        // passed to the signer.
        if (StringUtils.isNotBlank(credential.getSecurityToken())) {
            httpRequestBuilder.addHeader("X-Security-Token", credential.getSecurityToken());
            requestBuilder.addHeader("X-Security-Token", credential.getSecurityToken());
        }
        // Signing happens only when both AK and SK are non-blank; a token alone adds just its
        // header.
        if (!StringUtils.isAnyBlank(credential.getAk(), credential.getSk())) {
            // The signature is computed from the SDK request as it stands now, and the resulting
            // headers are copied into both builders.
            Map<String, String> signedHeaders = AKSKSigner.sign(httpRequestBuilder.build(), credential);
            signedHeaders.forEach((k, v) -> {
                requestBuilder.addHeader(k, v);
                httpRequestBuilder.addHeader(k, v);
            });
        }
    }

    private void initHeader(Map<String, String> headers, HttpRequest.HttpRequestBuilder httpRequestBuilder,
                            RequestBuilder requestBuilder) {
        headers.forEach((k, v) -> {
            requestBuilder.addHeader(k, v);
            // The sent request gets every caller header. The SDK builder skips Content-Type, so
            // its content type comes only from withFormDataPart.
            if (!"Content-Type".equalsIgnoreCase(k)) {
                httpRequestBuilder.addHeader(k, v);
            }
        });
    }

    private static DefaultSslEngineFactory initSslFactory() {
        return new DefaultSslEngineFactory() {
            @Override
            protected SslContextBuilder configureSslContextBuilder(@Nullable SslContextBuilder sslContextBuilder) {
                // A null builder is logged and null is returned; otherwise the default SSL setup
                // applies.
                if (sslContextBuilder == null) {
                    log.error("[NULL] SslContextBuilder");
                    return null;
                }
                return super.configureSslContextBuilder(sslContextBuilder);
            }
        };
    }

    /**
     * All three must hold: the SDK builder has no Authorization header, a credential type is set,
     * and login info exists and reports logged in. A non-null result from getLoginInfo() is
     * assumed.
     */
    private boolean checkNeeAuth(HttpRequest.HttpRequestBuilder httpRequestBuilder) {
        LoginInfo loginInfo = LoginService.getInstance().getLoginInfo().getValue();
        boolean isLogin = ObjectUtils.isNotEmpty(loginInfo) && loginInfo.isLogin();
        return StringUtils.isBlank(httpRequestBuilder.build().getHeader("Authorization"))
                && ObjectUtils.isNotEmpty(credentialType)
                && isLogin;
    }
}
