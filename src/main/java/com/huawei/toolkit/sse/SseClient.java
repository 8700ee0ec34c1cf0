/*
 * Builds and sends one streaming HTTP request per instance with AsyncHttpClient while keeping a
 * parallel cloud SDK HttpRequest builder in step, so the SDK signer can compute AK/SK signature
 * headers over the same method, URL, body and query parameters. Callers configure the instance
 * through the fluent with/add methods, which fill collectHeaders, then start it through execute,
 * executeWithHandler or the synchronous executeRequest. Each path ends in a doExecute overload
 * that first runs beforeExecute to put headers and signatures on both builders, then sends the
 * request, waits for completion and closes the HTTP client. Streamed runs store a future that
 * close ends; the synchronous run stores a CompletableFuture that codebaseClose cancels.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AKSKSigner;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.util.net.HttpConfigurable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.RequestBuilderBase;
import org.asynchttpclient.Response;
import org.asynchttpclient.netty.ssl.DefaultSslEngineFactory;
import org.asynchttpclient.proxy.ProxyServer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sse Client请求工具
 */
public class SseClient extends RequestBuilderBase<SseClient> implements ClientApi {
    private static final Logger log = LoggerFactory.getLogger(SseClient.class);
    /**
     * Timeouts are in milliseconds: 60000 gives one minute for the whole request and for idle
     * reads, and 120 * 1000 gives two minutes to connect.
     */
    private static final int REQUEST_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;
    private static final int CONNECT_TIMEOUT = 120 * 1000;
    /**
     * Separator and blank that initProxy uses to turn the IDE's proxy exception setting into a
     * list of host names.
     */
    private static final String PROXY_SEPARATOR = ",";
    private static final String PROXY_BLANK = " ";
    /**
     * Headers gathered before sending; the defaults ask for an event stream, declare a JSON body
     * and disable caching. addHeader and withContentType replace an entry with the same key, so
     * withContentType with text/plain replaces application/json. Nothing here reaches the request
     * until beforeExecute runs.
     */
    protected Map<String, String> collectHeaders = new HashMap<String, String>() {
        {
            put("Accept", "text/event-stream");
            put("Content-Type", "application/json");
            put("Cache-Control", "no-cache");
        }
    };
    /**
     * Set through withCredentialType; while it is null, checkNeeAuth returns false and the base
     * execution paths build no credentials.
     */
    protected CredentialType credentialType;
    protected DefaultAsyncHttpClient httpClient;
    protected HttpRequest.HttpRequestBuilder httpRequestBuilder;
    /**
     * Future of the last streamed request, written by the streaming doExecute overloads and read
     * by close; it stays null until one of them has started.
     */
    private ListenableFuture<AsyncHandler.State> future;
    /**
     * Future of the last synchronous executeRequest call, kept so that codebaseClose can cancel
     * it.
     */
    private CompletableFuture<Response> codebaseFuture;

    /**
     * 构造函数
     *
     * @param method method
     * @param url url
     */
    public SseClient(@NotNull String method, @NotNull String url) {
        this(method, url, REQUEST_TIMEOUT, READ_TIMEOUT, CONNECT_TIMEOUT);
    }

    public SseClient(@NotNull String method, @NotNull String url, int requestTimeout) {
        this(method, url, requestTimeout, READ_TIMEOUT, CONNECT_TIMEOUT);
    }

    public SseClient(@NotNull String method, @NotNull String url, int requestTimeout, int readTimeout) {
        this(method, url, requestTimeout, readTimeout, CONNECT_TIMEOUT);
    }

    public SseClient(@NotNull String method, @NotNull String url, int requestTimeout, int readTimeout, int connectTimeout) {
        // false is RequestBuilderBase's disableUrlEncoding flag, so URL encoding stays on.
        super(method, false);
        setUrl(url);
        // The SDK builder gets the same URL and method as the sent request, so the signature
        // computed from it matches what is actually sent.
        httpRequestBuilder = HttpRequest.newBuilder().withEndpoint(url).withMethod(HttpMethod.valueOf(method));
        httpClient = new DefaultAsyncHttpClient(
                new DefaultAsyncHttpClientConfig.Builder().setSslEngineFactory(initSslFactory())
                        .setRequestTimeout(requestTimeout)
                        .setReadTimeout(readTimeout)
                        .setConnectTimeout(connectTimeout)
                        .build());
        // The proxy is read once from the IDE settings at construction; later changes to those
        // settings do not affect this instance.
        initProxy().ifPresent(this::setProxyServer);
        log.debug("Successfully initialized SseClient");
    }

    /**
     * 关闭连接
     */
    public void close() {
        // Only a streamed doExecute stores this future, so calling close before one has started
        // just logs and returns. future.done() completes the future, which releases the
        // future.get() wait inside doExecute.
        if (future == null) {
            log.warn("future is null!");
            return;
        }
        future.done();
        log.info("Request in SseClient closed.");
    }

    public void codebaseClose() {
        if (ObjectUtils.isEmpty(codebaseFuture)) {
            return;
        }
        // Cancels with interruption; codebaseFuture.get() in doExecute then throws, which makes
        // executeRequest return null.
        codebaseFuture.cancel(true);
        log.debug("Request in SseClient closed.");
    }

    /**
     * 填充密钥信息
     *
     * @param credentialType 密钥信息
     * @return SseClient
     */
    public SseClient withCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
        return this;
    }

    @Override
    public SseClient withBody(InputStream body) {
        // Body and query parameters go to both builders so that the signed SDK request and the
        // sent request carry the same content.
        setBody(body);
        httpRequestBuilder.withBody(body);
        return this;
    }

    @Override
    public SseClient withBodyAsString(String bodyAsString) {
        setBody(bodyAsString);
        httpRequestBuilder.withBodyAsString(bodyAsString);
        return this;
    }

    @Override
    public SseClient addQueryParams(LinkedHashMap<String, List<String>> queryParam) {
        setQueryParams(queryParam);
        // Each key and its value list are also added to the SDK builder.
        queryParam.forEach((key, value) -> httpRequestBuilder.addQueryParam(key, value));
        return this;
    }

    @Override
    public SseClient addHeader(String key, String value) {
        // Headers are only collected here, not written to either builder; beforeExecute copies
        // them at send time, so a header added after that copy is not sent.
        collectHeaders.put(key, value);
        return this;
    }

    @Override
    public SseClient addHeaders(Map<String, String> headers) {
        collectHeaders.putAll(headers);
        return this;
    }

    @Override
    public SseClient withContentType(String contentType) {
        addHeader("Content-Type", contentType);
        return this;
    }

    /**
     * 执行请求
     *
     * @param callBack      成功的回调
     * @param errorCallBack 失败的回调
     * @param taskTitle     Task task名字
     */
    public void execute(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack, String taskTitle) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Login state and credentialType are checked inside the background task, just
                // before the request is built, not at the moment execute is called.
                SseClient.this.doExecute(callBack, errorCallBack,
                        SseClient.this.checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null, indicator);
            }
        });
    }

    // 可使用本方法同步接收response，且使用起来需要注意是否存在阻塞的方法调用
    public Response executeRequest() {
        // Returns null on any exception, including cancellation by codebaseClose, so callers must
        // check the response for null.
        return doExecute(checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null);
    }

    public void executeWithToken(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack, String taskTitle) {
    }

    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle) {
        executeWithHandler(handler, taskTitle, false);
    }

    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle, boolean useToken) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // useToken is not consulted here; whether the request is signed depends only on
                // checkNeeAuth.
                SseClient.this.doExecute(handler, SseClient.this.checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null, indicator);
            }
        });
    }

    /**
     * 执行请求
     *
     * @param callBack      成功的回调
     * @param errorCallBack 失败的回调
     * @param indicator     ProgressIndicator
     */
    protected void doExecute(
            @NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack, AbstractCredentials credential,
            ProgressIndicator indicator) throws RuntimeException {
        // Headers and signatures must be applied before build() takes its snapshot of the request.
        beforeExecute(credential);
        try {
            future = httpClient.executeRequest(build(),
                    new SseStreamedHandler(callBack,
                            errorCallBack,
                            indicator,
                            () -> {
                                // The close action given to SseStreamedHandler ends the future
                                // through close() and then reports the manual close to
                                // errorCallBack as a Throwable.
                                close();
                                errorCallBack.accept(new Throwable("The stream has been manually closed."));
                            }));
            // Blocks the background task until the stream ends. The client is closed once the
            // request finishes, so each SseClient serves a single request.
            future.get();
        } catch (InterruptedException | ExecutionException exception) {
            // Interruption or execution failure is logged by exception class only and is not
            // passed to errorCallBack from this catch.
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getClass());
        } finally {
            httpClient.close();
        }
    }

    protected void doExecute(
            @NotNull SseHandler handler, AbstractCredentials credential, @NotNull ProgressIndicator indicator)
            throws RuntimeException {
        beforeExecute(credential);
        try {
            // The indicator is handed to the handler before sending, so it is already set when any
            // response callback runs.
            handler.setIndicator(indicator);
            future = httpClient.executeRequest(build(), handler);
            future.get();
        } catch (InterruptedException | ExecutionException exception) {
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getClass());
        } finally {
            httpClient.close();
        }
    }

    protected Response doExecute(AbstractCredentials credential) throws RuntimeException {
        beforeExecute(credential);
        try {
            // No AsyncHandler is given, so the whole response is collected and returned in one
            // piece.
            codebaseFuture = httpClient.executeRequest(build()).toCompletableFuture();
            return codebaseFuture.get();
        } catch (Exception e) {
            // Unlike the streamed paths, this logs the message and returns null; the client is
            // still closed in finally.
            log.error("[EXCEPTION] Invoke SSE request got {}", e.getMessage());
            return null;
        } finally {
            httpClient.close();
        }
    }

    private void beforeExecute(AbstractCredentials credential) {
        // initHeader runs first so that the collected headers are already on the SDK builder when
        // the signer reads it below.
        initHeader();
        if (ObjectUtils.isNotEmpty(credential)) {
            if (StringUtils.isNotBlank(credential.getSecurityToken())) {
                // A temporary security token goes onto both builders as X-Security-Token before
                // signing takes place.
                httpRequestBuilder.addHeader("X-Security-Token", credential.getSecurityToken());
                addHeader((CharSequence) "X-Security-Token", (Object) credential.getSecurityToken());
            }
            // Signing happens only when both AK and SK are non-blank, and each returned header
            // goes onto both builders. The casts select RequestBuilderBase's
            // addHeader(CharSequence, Object) rather than this class's overload, which would only
            // touch collectHeaders.
            if (!StringUtils.isAnyBlank(credential.getAk(), credential.getSk())) {
                AKSKSigner.sign(httpRequestBuilder.build(), credential).forEach((key, value) -> {
                    addHeader((CharSequence) key, (Object) value);
                    httpRequestBuilder.addHeader((String) key, (String) value);
                });
            }
        }
    }

    // 将收集的请求头写入请求构建器
    private void initHeader() {
        // Each collected header, defaults included, is written to both the AsyncHttpClient request
        // and the SDK builder.
        collectHeaders.forEach((key, value) -> {
            addHeader((CharSequence) key, (Object) value);
            httpRequestBuilder.addHeader(key, value);
        });
    }

    private DefaultSslEngineFactory initSslFactory() {
        return new DefaultSslEngineFactory();
    }

    private Optional<ProxyServer> initProxy() {
        HttpConfigurable proxySettings = HttpConfigurable.getInstance();
        // When the IDE has no HTTP proxy enabled, the client connects directly.
        if (!proxySettings.USE_HTTP_PROXY) {
            return Optional.empty();
        }
        ProxyServer.Builder builder = new ProxyServer.Builder(proxySettings.PROXY_HOST, proxySettings.PROXY_PORT);
        String proxyException = StringUtils.isEmpty(proxySettings.PROXY_EXCEPTIONS)
                ? ""
                : proxySettings.PROXY_EXCEPTIONS.trim().replaceAll(PROXY_BLANK, "");
        if (StringUtils.isNotBlank(proxyException)) {
            builder.setNonProxyHosts(Arrays.asList(proxyException.split(PROXY_SEPARATOR)));
        }
        return Optional.of(builder.build());
    }

    private boolean checkNeeAuth() {
        LoginInfo loginInfo = LoginService.getInstance().getLoginInfo().getValue();
        // Signing also needs a recorded login that reports itself as logged in, plus a set
        // credentialType; a missing login info value counts as logged out.
        boolean isLogin = ObjectUtils.isNotEmpty(loginInfo) && loginInfo.isLogin();
        // An Authorization header already set on the SDK builder or collected via addHeader
        // disables credential signing.
        return StringUtils.isBlank(httpRequestBuilder.build().getHeader("Authorization"))
                && StringUtils.isBlank(collectHeaders.get("Authorization"))
                && ObjectUtils.isNotEmpty(credentialType)
                && isLogin;
    }

    public DefaultAsyncHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The builder is exposed so callers can inspect or adjust the SDK request; after beforeExecute
     * it also holds the signature headers.
     */
    public HttpRequest.HttpRequestBuilder getHttpRequestBuilder() {
        return httpRequestBuilder;
    }
}
