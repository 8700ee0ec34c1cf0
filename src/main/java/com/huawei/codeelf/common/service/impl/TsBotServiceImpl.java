/*
 * Sends the plugin's requests to its backend: streamed code-generation answers, feedback posts,
 * image upload targets and uploads, and raw calls through a shared OkHttp client. A single static
 * client is built once at class load from the IDE proxy settings by withHttpConfig, and
 * executeHcWithCode either reuses it or derives a copy with another read timeout. uploadImage
 * takes the FeedbackUrlBody that getUploadImageUrl returns and uses its URL and headers. The
 * feedback and upload paths report failure as false or null rather than throwing, while getAnswer
 * wraps JSON errors in TsBotException.
 */
package com.huawei.codeelf.common.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.model.TsBotRespErrorType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.TsBotService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.core.impl.DefaultHttpListener;
import com.huaweicloud.sdk.core.ssl.IgnoreSSLVerificationFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 获取Api相关信息业务类的实现
 */
public class TsBotServiceImpl implements TsBotService {
    private static final Logger log = LoggerFactory.getLogger(TsBotServiceImpl.class);
    /**
     * Built once when the class loads, from the proxy settings of that moment; later changes to
     * the IDE proxy settings do not reach this client.
     */
    private static final OkHttpClient HC_HTTP_CLIENT = withHttpConfig(ProxyHelper.getProxyConfigFromSetting());

    /**
     * Turns an SDK HttpConfig into an OkHttp client step by step: redirects, connection pool,
     * optional dispatcher, timeouts, TLS, proxy and proxy credentials, with the SDK listener added
     * as the last interceptor.
     */
    public static OkHttpClient withHttpConfig(HttpConfig httpConfig) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().followRedirects(httpConfig.isAllowRedirects());
        clientBuilder.connectionPool(httpConfig.getConnectionPool());
        if (Objects.nonNull(httpConfig.getDispatcher())) {
            clientBuilder.dispatcher(httpConfig.getDispatcher());
        }
        // The connect timeout comes from the config in seconds, but the read timeout is fixed at
        // 120 seconds whatever the config says; executeHcWithCode can override it per call.
        clientBuilder.connectTimeout(httpConfig.getTimeout(), TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS);

        // A custom socket factory is applied only when both factory and trust manager are present,
        // because OkHttp takes them as a pair.
        if (Objects.nonNull(httpConfig.getSSLSocketFactory()) && Objects.nonNull(httpConfig.getX509TrustManager())) {
            clientBuilder.sslSocketFactory(httpConfig.getSSLSocketFactory(), httpConfig.getX509TrustManager());
        }

        if (httpConfig.isIgnoreSSLVerification()) {
            clientBuilder.hostnameVerifier(IgnoreSSLVerificationFactory.getHostnameVerifier()).sslSocketFactory(
                    IgnoreSSLVerificationFactory.getSSLContext(httpConfig.getSecureRandom()).getSocketFactory(),
                    IgnoreSSLVerificationFactory.getTrustAllManager());
        }

        // Restricts the client to HTTP/1.1, so no HTTP/2 is negotiated.
        clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));

        // An explicit proxy is set only when a host is configured; with an empty host OkHttp keeps
        // its default proxy selection.
        if (!StringUtils.isEmpty(httpConfig.getProxyHost())) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(httpConfig.getProxyHost(), httpConfig.getProxyPort()));
            clientBuilder.proxy(proxy);
        }

        // Proxy credentials are attached only when a username is configured.
        if (!StringUtils.isEmpty(httpConfig.getProxyUsername())) {
            Authenticator proxyAuthenticator = (route, response) -> {
                if (!"OkHttp-Preemptive".equals(response.header("Proxy-Authenticate")) && response.code() == 407) {
                    return null;
                }
                String credential = Credentials.basic(httpConfig.getProxyUsername(),
                        httpConfig.getProxyPassword());
                // Repeats the request with Basic credentials built from the configured username
                // and password in the Proxy-Authorization header.
                return response.request().newBuilder().header("Proxy-Authorization", credential).build();
            };
            clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }

        // DefaultHttpListener is added as an application interceptor, so it sees each call made
        // through this client.
        return clientBuilder.addInterceptor(new DefaultHttpListener(httpConfig)).build();
    }


    /**
     * Streams a code-generation answer: takes the site's answer URL, swaps in the backup gateway
     * when the primary domain is flagged unavailable, optionally passes the URL through
     * OkHttpUtil.getUrlAfterCheck, then posts the question as JSON over SSE, with chunks going to
     * callBack and errors to onError.
     */
    @Override
    public void getAnswer(@NotNull Project project, @NotNull QuestionBody question, Consumer<ByteBuffer> callBack,
                          Consumer<Throwable> onError, boolean needCheck) throws TsBotException {
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_EXTERNAL_ANSWER_URL);
            // The availability flag lives in OkHttpUtil and is read on every call; when it is
            // false the primary gateway part of the URL is replaced with the backup one.
            if (!OkHttpUtil.PRIMARY_DOMAIN_NAME_AVAILABLE.get()) {
                url = url.replace(TsBotServiceUtil.getApigUrl(), TsBotServiceUtil.getApigUrlBak());
            }
            //双域名检测
            if (needCheck) {
                url = OkHttpUtil.getUrlAfterCheck(url);
            }
            // 代码生成标识
            question.setUserPrompt("code-generation");
            // The question was changed in place with the code-generation marker before
            // serialization, so the caller's QuestionBody keeps that prompt afterwards.
            RequestService.getInstance()
                    .applySseSyncPostForCodeGeneration(project, url, JSON.toJSONString(question), callBack, onError,
                            I18nBundle.message("code.generation.task.title"));
        } catch (JSONException e) {
            // Only JSON serialization errors are converted here; other runtime exceptions from the
            // request pass through unchanged.
            throw new TsBotException(TsBotRespErrorType.OTHER_ERROR, e.getMessage());
        }
    }

    /**
     * Posts the feedback as JSON under a fresh trace ID with PROMPT_CENTER agent headers; returns
     * false when no response comes back, otherwise whatever OkHttpUtil.checkResponseCode says
     * about the status.
     */
    @Override
    public boolean postFeedBack(@NotNull Project project, FeedBackBody feedBackBody) {
        String url = TsBotServiceUtil.getFeedbackUrl();
        String traceId = TsBotServiceUtil.getNewTraceId();
        Optional<HttpResponse> response = LoginService.getInstance()
                .applySyncPost(project, traceId, url, JSON.toJSONString(feedBackBody), null,
                        AgentType.PROMPT_CENTER);
        if (response.isEmpty()) {
            log.error("Send feedback failed, response is empty!");
            return false;
        }
        int httpCode = response.get().getStatusCode();
        String responseBody = response.get().getBodyAsString();
        log.info("Post feedback. response code:{}, response:{}", httpCode, responseBody);
        return OkHttpUtil.checkResponseCode(httpCode);
    }

    /**
     * Asks the backend where to upload an image: the file name goes into the URL, the file type
     * into a file_type query parameter, and the JSON reply is parsed into FeedbackUrlBody.
     */
    @Override
    public FeedbackUrlBody getUploadImageUrl(@NotNull Project project, String fileName, String fileType) {
        String url = TsBotServiceUtil.getFeedbackImageUrl(fileName);
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            String traceId = TsBotServiceUtil.getNewTraceId();
            Map<String, String> headers = LoginService.handleHeaders(traceId, AgentType.PROMPT_CENTER);
            // Each parameter name maps to a list so a name can carry several values; here
            // file_type has exactly one.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put("file_type", new ArrayList<String>() {{
                        add(fileType);
                    }});
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance()
                    .syncGet(project, uriBuilder.build().toString(), headers, params);
            if (response.isEmpty()) {
                log.error("Get feedback image upload url failed, response is empty!");
                return null;
            }
            int httpCode = response.get().getStatusCode();
            // A non-success status yields null without parsing the body.
            if (!OkHttpUtil.checkResponseCode(httpCode)) {
                return null;
            }
            String responseBody = response.get().getBodyAsString();
            FeedbackUrlBody feedbackUrlBody = JSONObject.parseObject(responseBody, FeedbackUrlBody.class);
            log.info("Get feedback image upload url. response code:{}", httpCode);
            return feedbackUrlBody;
        } catch (Exception e) {
            // Any exception, including a malformed URL or unparsable JSON, ends in null with
            // nothing logged, so callers must null-check and get no cause.
            return null;
        }
    }

    /**
     * Sends the file to the URL from feedbackUrlBody with its headers; null headers become an
     * empty map, and an IOException or a non-success status gives false.
     */
    @Override
    public boolean uploadImage(@NotNull Project project, File file, FeedbackUrlBody feedbackUrlBody) {
        Map<String, String> headers = feedbackUrlBody.getHeaders() == null ? new HashMap<>() : feedbackUrlBody.getHeaders();
        try {
            Pair<Integer, String> response = OkHttpUtil.applySyncPut(headers, feedbackUrlBody.getUrl(), file);
            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * readTimeout is in milliseconds: 0 keeps the shared client and its 120-second read timeout,
     * any other value builds a derived client, e.g. 5000 gives a 5-second read timeout; newBuilder
     * shares the original's connection pool.
     */
    @Override
    public Pair<Integer, String> executeHcWithCode(Request request, long readTimeout) throws IOException {
        OkHttpClient okHttpClient = HC_HTTP_CLIENT;
        if (readTimeout != 0) {
            OkHttpClient.Builder builder = HC_HTTP_CLIENT.newBuilder();
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            okHttpClient = builder.build();
        }
        // try-with-resources closes the response, releasing the connection even when reading the
        // body fails.
        try (Response response = okHttpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // A missing body becomes an empty string, so the caller always gets non-null text next
            // to the status code.
            String resp = responseBody != null ? responseBody.string() : "";
            return Pair.create(response.code(), resp);
        }
    }
}
