package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.function.SimpleFunction;
import com.huawei.codeelf.common.function.SimpleFunctionWithCall;
import com.huawei.toolkit.helper.GlobalConfigHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls of the plug-in (to the service and to the local kernel server), with the switch between the main and
 * the backup address of the service's API gateway.
 */
public final class OkHttpUtil {
    /**
     * Whether the main address of the API gateway answers; false after a check found only the backup one.
     */
    public static final AtomicBoolean PRIMARY_DOMAIN_NAME_AVAILABLE = new AtomicBoolean(true);

    /**
     * Whether the last switch to the backup address found the backup address working.
     */
    public static final AtomicBoolean SWITCH_SUCCESS = new AtomicBoolean(false);

    /**
     * Set when the address was switched and the switch is not yet reported.
     */
    public static final AtomicBoolean NEED_REPORT = new AtomicBoolean(false);

    /**
     * Failed requests of each project (text, time), attached to the user's feedback.
     */
    public static final Map<Project, List<Pair<String, String>>> HTTP_ERROR_MAP = new ConcurrentHashMap<>();

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType OCTET_TYPE = MediaType.parse("application/octet-stream");

    private static final String HEALTH_PATH = "/snap-engine/health";

    private static final long DOMAIN_CHECK_INTERVAL_MS = 60_000L;

    private static final int GATEWAY_RETRY_COUNT = 1;

    private static final int MAX_ERRORS_PER_PROJECT = 50;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .addInterceptor(OkHttpUtil::authorizeKernelCall)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();

    private static volatile long lastDomainCheck;

    private OkHttpUtil() {
    }

    /**
     * Callback of a call whose answer is read as a stream.
     */
    @FunctionalInterface
    public interface StreamFunction {
        void doSomething(InputStream inputStream, int code, String message) throws IOException;
    }

    // ---------- addresses and headers ----------

    public static String getKernelServerAddress() {
        return "http://127.0.0.1:" + com.huawei.codeelf.common.settings.CodeElfPersistentState.getInstance()
            .webserverPort;
    }

    /**
     * Basic authorization of the local kernel server (user and password the plug-in started it with).
     */
    public static String getBase64UserNamePwd() {
        String user = StringUtils.defaultString(GlobalConfigHelper.getCurrentUserName());
        String password = StringUtils.defaultString(GlobalConfigHelper.getCurrentPassword());
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Calls to the local kernel server carry its basic authorization when the caller set none.
     */
    private static Response authorizeKernelCall(okhttp3.Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Authorization") == null && request.url().toString().startsWith(getKernelServerAddress())) {
            request = request.newBuilder().header("Authorization", getBase64UserNamePwd()).build();
        }
        return chain.proceed(request);
    }

    /**
     * Headers of requests to the local kernel server; with a project, its folder too.
     */
    public static Map<String, String> getHeaders(Project project) {
        Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", getBase64UserNamePwd());
        if (project != null) {
            headers.put("x-opencode-directory", getEncodeProjectPath(project));
        }
        return headers;
    }

    public static String getEncodeProjectPath(Project project) {
        return getEncodePath(project == null ? null : project.getBasePath());
    }

    /**
     * The path URL-encoded, so it can go in a query parameter or a header.
     */
    public static String getEncodePath(String path) {
        return path == null ? "" : URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /**
     * The address with the query parameters the builder adds.
     */
    public static String buildUri(String url, Consumer<URIBuilder> builder) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            builder.accept(uriBuilder);
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }

    /**
     * JSON body of the object (a String is sent as it is).
     */
    public static RequestBody getRequestBody(Object body) {
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        return RequestBody.create(json, JSON_TYPE);
    }

    /**
     * Whether the status is a success (2xx).
     */
    public static boolean checkResponseCode(Integer code) {
        return code != null && code >= HttpStatusCode.SUCCESS.getCode()
            && code < HttpStatusCode.MULTIPLE_CHOICES.getCode();
    }

    // ---------- main and backup address of the API gateway ----------

    /**
     * How often a call to this address is tried again: once more on the API gateway, never elsewhere.
     */
    public static int getRetryCount(String url) {
        return isGatewayUrl(url) ? GATEWAY_RETRY_COUNT : 0;
    }

    /**
     * The address on whichever gateway address is known to work, with no new check.
     */
    public static String getAvailableUrl(String url) {
        return toDomain(url, PRIMARY_DOMAIN_NAME_AVAILABLE.get());
    }

    /**
     * Checks (at most once a minute) whether the main gateway address answers, switches to the backup one when
     * only that answers, and returns the address on the gateway address to use.
     */
    public static String getUrlAfterCheck(String url) {
        if (!isGatewayUrl(url)) {
            return url;
        }
        long now = System.currentTimeMillis();
        if (now - lastDomainCheck > DOMAIN_CHECK_INTERVAL_MS) {
            lastDomainCheck = now;
            boolean primaryUp = isHealthy(TsBotServiceUtil.getApigUrl());
            if (primaryUp) {
                PRIMARY_DOMAIN_NAME_AVAILABLE.set(true);
            } else if (PRIMARY_DOMAIN_NAME_AVAILABLE.get()) {
                boolean backupUp = isHealthy(TsBotServiceUtil.getApigUrlBak());
                log.warn("main gateway address unavailable, backup address {}", backupUp ? "available" : "unavailable");
                SWITCH_SUCCESS.set(backupUp);
                NEED_REPORT.set(true);
                PRIMARY_DOMAIN_NAME_AVAILABLE.set(!backupUp);
            }
        }
        return getAvailableUrl(url);
    }

    private static boolean isGatewayUrl(String url) {
        String primary = TsBotServiceUtil.getApigUrl();
        String backup = TsBotServiceUtil.getApigUrlBak();
        return url != null && (StringUtils.isNotBlank(primary) && url.startsWith(primary)
            || StringUtils.isNotBlank(backup) && url.startsWith(backup));
    }

    private static String toDomain(String url, boolean primary) {
        String primaryUrl = TsBotServiceUtil.getApigUrl();
        String backupUrl = TsBotServiceUtil.getApigUrlBak();
        if (url == null || StringUtils.isAnyBlank(primaryUrl, backupUrl)) {
            return url;
        }
        boolean onBackup = url.startsWith(backupUrl);
        if (primary && onBackup) {
            return primaryUrl + url.substring(backupUrl.length());
        }
        if (!primary && !onBackup && url.startsWith(primaryUrl)) {
            return backupUrl + url.substring(primaryUrl.length());
        }
        return url;
    }

    private static boolean isHealthy(String base) {
        if (StringUtils.isBlank(base)) {
            return false;
        }
        Request request = new Request.Builder().url(base + HEALTH_PATH).get().build();
        OkHttpClient client = CLIENT.newBuilder().connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            log.warn("health check of {} failed: {}", base, e.getMessage());
            return false;
        }
    }

    // ---------- calls returning the body ----------

    public static String get(String url, Map<String, String> headers, Map<String, String> params)
        throws IOException {
        return getWithCode(url, headers, params).getSecond();
    }

    public static String post(String url, Map<String, String> headers, RequestBody body) throws IOException {
        return postWithCode(url, headers, body).getSecond();
    }

    public static String put(String url, Map<String, String> headers, RequestBody body) throws IOException {
        return putWithCode(url, headers, body).getSecond();
    }

    public static String patch(String url, Map<String, String> headers, RequestBody body) throws IOException {
        return execute(buildRequest(url, headers, "PATCH", body), CLIENT).getSecond();
    }

    public static String delete(String url, Map<String, String> headers, RequestBody body) throws IOException {
        return execute(buildRequest(url, headers, "DELETE", body), CLIENT).getSecond();
    }

    // ---------- calls returning status and body ----------

    public static Pair<Integer, String> getWithCode(String url, Map<String, String> headers,
        Map<String, String> params) throws IOException {
        return execute(buildRequest(withParams(url, params), headers, "GET", null), CLIENT);
    }

    public static Pair<Integer, String> postWithCode(String url, Map<String, String> headers, RequestBody body)
        throws IOException {
        return execute(buildRequest(url, headers, "POST", body), CLIENT);
    }

    /**
     * A POST that may take up to readTimeout milliseconds to answer.
     */
    public static Pair<Integer, String> postWithCode(String url, Map<String, String> headers, RequestBody body,
        long readTimeout) throws IOException {
        return execute(buildRequest(url, headers, "POST", body), withReadTimeout(readTimeout));
    }

    public static Pair<Integer, String> putWithCode(String url, Map<String, String> headers, RequestBody body)
        throws IOException {
        return execute(buildRequest(url, headers, "PUT", body), CLIENT);
    }

    public static Pair<Integer, String> deleteWithCode(String url, Map<String, String> headers, RequestBody body)
        throws IOException {
        return execute(buildRequest(url, headers, "DELETE", body), CLIENT);
    }

    /**
     * The response itself; the caller reads and closes it.
     */
    public static Response getWithResponse(String url, Map<String, String> headers, Map<String, String> params)
        throws IOException {
        Request request = buildRequest(withParams(url, params), headers, "GET", null);
        try {
            Response response = CLIENT.newCall(request).execute();
            if (!response.isSuccessful()) {
                recordError(request, response.code() + " " + response.message());
            }
            return response;
        } catch (IOException e) {
            recordError(request, e.getMessage());
            throw e;
        }
    }

    /**
     * The bytes at the address, with the request's headers; null when the answer is not a success.
     */
    public static byte[] getBytes(String url, Request.Builder requestBuilder) throws IOException {
        Request request = requestBuilder.url(url).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                recordError(request, response.code() + " " + response.message());
                return null;
            }
            return response.body().bytes();
        }
    }

    /**
     * PUT of a file's bytes (upload to a storage address the service handed out).
     */
    public static Pair<Integer, String> applySyncPut(Map<String, String> headers, String url, File file)
        throws IOException {
        RequestBody body = RequestBody.create(Files.readAllBytes(file.toPath()), OCTET_TYPE);
        return execute(buildRequest(url, headers, "PUT", body), CLIENT);
    }

    /**
     * POST of the files as a multipart form (field "files").
     */
    public static Pair<Integer, String> uploadFilesWithCode(String url, Map<String, String> headers, List<File> files)
        throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (File file : files) {
            builder.addFormDataPart("files", file.getName(), RequestBody.create(file, OCTET_TYPE));
        }
        Map<String, String> uploadHeaders = new java.util.HashMap<>(headers);
        uploadHeaders.keySet().removeIf("Content-Type"::equalsIgnoreCase);
        return execute(buildRequest(url, uploadHeaders, "POST", builder.build()), CLIENT);
    }

    // ---------- calls handing the response to a callback ----------

    /**
     * POST whose response the callback reads before this returns.
     */
    public static void postByFunc(String url, Map<String, String> headers, RequestBody body, SimpleFunction func)
        throws IOException {
        callSync(buildRequest(url, headers, "POST", body), CLIENT, func);
    }

    /**
     * PATCH whose response the callback reads before this returns.
     */
    public static void patchByFunc(String url, Map<String, String> headers, RequestBody body, SimpleFunction func)
        throws IOException {
        callSync(buildRequest(url, headers, "PATCH", body), CLIENT, func);
    }

    public static void patchByFuncWithReturn(String url, Map<String, String> headers, RequestBody body,
        SimpleFunction func) throws IOException {
        callSync(buildRequest(url, headers, "PATCH", body), CLIENT, func);
    }

    /**
     * A call with the given method whose response the callback reads before this returns.
     */
    public static void httpByFuncWithReturn(String url, Map<String, String> headers, String method,
        RequestBody body, SimpleFunction func) throws IOException {
        callSync(buildRequest(url, headers, method, body), CLIENT, func);
    }

    /**
     * POST answered in the background: the callback gets the response when it comes; the returned call can cancel
     * it.
     */
    public static Call postByFuncWithReturn(String url, Map<String, String> headers, RequestBody body,
        SimpleFunction func) throws IOException {
        return postByFuncWithReturn(url, headers, body, func, 0L);
    }

    /**
     * Like postByFuncWithReturn, with a read timeout in milliseconds (0: the default).
     */
    public static Call postByFuncWithReturn(String url, Map<String, String> headers, RequestBody body,
        SimpleFunction func, long readTimeout) throws IOException {
        OkHttpClient client = readTimeout > 0 ? withReadTimeout(readTimeout) : CLIENT;
        return enqueue(buildRequest(url, headers, "POST", body), client,
            (responseBody, code, message, call) -> func.doSomething(responseBody, code, message));
    }

    /**
     * Like postByFuncWithReturn; the callback also gets the call.
     */
    public static Call postByFuncWithReturnCall(String url, Map<String, String> headers, RequestBody body,
        SimpleFunctionWithCall func) {
        return enqueue(buildRequest(url, headers, "POST", body), CLIENT, func);
    }

    /**
     * POST whose answer stream the callback reads before this returns; readTimeout in milliseconds, 0 for none
     * (a widget answer can stream for long).
     */
    public static void widgetPostByFunc(String url, Map<String, String> headers, RequestBody body, long readTimeout,
        StreamFunction func) throws IOException {
        Request request = buildRequest(url, headers, "POST", body);
        try (Response response = withReadTimeout(readTimeout).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                recordError(request, response.code() + " " + response.message());
            }
            ResponseBody responseBody = response.body();
            InputStream stream = responseBody == null ? InputStream.nullInputStream() : responseBody.byteStream();
            func.doSomething(stream, response.code(), response.message());
        } catch (IOException e) {
            recordError(request, e.getMessage());
            throw e;
        }
    }

    /**
     * Stops the client's threads and connections (the IDE is closing).
     */
    public static void shutdown() {
        CLIENT.dispatcher().executorService().shutdown();
        CLIENT.connectionPool().evictAll();
    }

    // ---------- helpers ----------

    private static OkHttpClient withReadTimeout(long readTimeout) {
        return CLIENT.newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
    }

    private static String withParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        params.forEach(builder::addQueryParameter);
        return builder.build().toString();
    }

    private static Request buildRequest(String url, Map<String, String> headers, String method, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (name != null && value != null) {
                    builder.header(name, value);
                }
            });
        }
        RequestBody requestBody = body;
        if (requestBody == null && ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))) {
            requestBody = RequestBody.create(new byte[0], JSON_TYPE);
        }
        return builder.method(method, requestBody).build();
    }

    private static Pair<Integer, String> execute(Request request, OkHttpClient client) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                recordError(request, response.code() + " " + text);
            }
            return Pair.create(response.code(), text);
        } catch (IOException e) {
            recordError(request, e.getMessage());
            throw e;
        }
    }

    private static void callSync(Request request, OkHttpClient client, SimpleFunction func) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                recordError(request, response.code() + " " + response.message());
            }
            ResponseBody body = response.body();
            func.doSomething(body == null ? ResponseBody.create(new byte[0], JSON_TYPE) : body, response.code(),
                response.message());
        } catch (IOException e) {
            recordError(request, e.getMessage());
            throw e;
        }
    }

    private static Call enqueue(Request request, OkHttpClient client, SimpleFunctionWithCall func) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call failedCall, @NotNull IOException e) {
                if (!failedCall.isCanceled()) {
                    recordError(request, e.getMessage());
                    log.error("request {} {} failed: {}", request.method(), request.url(), e.getMessage());
                }
            }

            @Override
            public void onResponse(@NotNull Call answeredCall, @NotNull Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        recordError(request, response.code() + " " + response.message());
                    }
                    ResponseBody body = response.body();
                    func.doSomethingWithCall(body == null ? ResponseBody.create(new byte[0], JSON_TYPE) : body,
                        response.code(), response.message(), answeredCall);
                } catch (IOException e) {
                    log.error("reading the answer of {} failed: {}", request.url(), e.getMessage());
                }
            }
        });
        return call;
    }

    /**
     * Keeps a failed request for the feedback of the project it was made for (the project open in front).
     */
    private static void recordError(Request request, String message) {
        Project project = ProjectUtils.getCurrentProject();
        if (project == null) {
            return;
        }
        List<Pair<String, String>> errors = HTTP_ERROR_MAP.computeIfAbsent(project,
            key -> Collections.synchronizedList(new ArrayList<>()));
        String path = request.url().encodedPath();
        errors.add(Pair.create(request.method() + " " + path + ": " + message, Instant.now().toString()));
        while (errors.size() > MAX_ERRORS_PER_PROJECT) {
            errors.remove(0);
        }
    }
}
