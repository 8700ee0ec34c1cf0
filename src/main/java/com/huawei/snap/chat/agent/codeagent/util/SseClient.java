/*
 * Sends one asynchronous GET with the configured headers through OkHttp. It passes the raw
 * response body, status code and message to a caller-supplied SimpleFunction, then tells the
 * listener the call is complete. By default the Builder makes a client with 30-second connect and
 * write timeouts and no read timeout, so a long-lived stream is not cut off. build requires a url
 * and a listener. destroyEvent cancels calls and drops the client, so connect must come before it.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.function.SimpleFunction;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseClient {
    private static final Logger log = LoggerFactory.getLogger(SseClient.class);
    private static final String DATA_PREFIX = "data:";
    private static final String EVENT_PREFIX = "event:";
    private static final String ID_PREFIX = "id:";
    private static final String RETRY_PREFIX = "retry:";

    /**
     * Package-private and set to null by destroyEvent.
     */
    OkHttpClient client;

    private final String url;

    private final Map<String, String> headers;

    private final SseEventListener listener;

    private SimpleFunction func;

    private SseClient(Builder builder) {
        this.client = builder.client;
        this.url = builder.url;
        this.headers = builder.headers;
        this.listener = builder.listener;
        this.func = builder.func;
    }

    public void destroyEvent() {
        if (client != null) {
            try {
                log.info("Destroying SseClient");
                // Cancels every queued and running call made through this client.
                client.dispatcher().cancelAll();
                // Closes the idle connections held in the pool.
                client.connectionPool().evictAll();
                log.info("SseClient destroyed successfully");
            } catch (Exception e) {
                log.error("Failed to destroy SseClient", e);
            } finally {
                // Clearing the reference in finally makes later destroyEvent calls do nothing,
                // even after a failure.
                client = null;
            }
        }
    }

    /**
     * 连接并建立SSE通道
     * 注意：此方法为异步方法
     */
    public void connect() {
        // url is never null here, because build rejects a null url.
        Request.Builder requestBuilder = new Request.Builder().url(url).get();

        // 添加请求头
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();

        // enqueue returns at once; both callbacks run later on OkHttp's dispatcher threads.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                log.error("SseClient request failed: {}", url, e);
                if (listener != null) {
                    // Only transport failures reach this path; HTTP error statuses arrive in
                    // onResponse. onComplete is not called on this path.
                    listener.onError(e);
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    // func receives the body for every status code, not just successful ones; only
                    // an IOException it throws is caught and logged here.
                    func.doSomething(response.body(), response.code(), response.message());
                } catch (IOException e) {
                    log.error("SseClient request failed: {}", url, e);
                } finally {
                    // Runs after func even when it throws; the listener is non-null because build
                    // requires it.
                    listener.onComplete();
                }
            }
        });
    }

    /**
     * 处理单个SSE事件
     *
     * @param eventText SSE事件文本
     */
    private void processEvent(String eventText) {
        try {
            // A "[DONE]" marker, trimmed and compared case-insensitively, is skipped. Any other
            // text is parsed as JSON, and a parse error is logged rather than passed to the
            // listener.
            if ("[DONE]".equalsIgnoreCase(eventText.trim())) {
                // 处理结束事件，不用处理
                return;
            }

            // 解析JSON格式数据
            JSONObject jsonObject = JSON.parseObject(eventText);

            if (listener != null) {
                listener.onMessage(jsonObject);
            }
        } catch (Exception e) {
            log.warn("Failed to parse SSE event: {}", eventText, e);
        }
    }

    /**
     * SSE事件监听器接口
     */
    public interface SseEventListener {
        void onMessage(JSONObject message);

        void onError(Throwable error);

        void onComplete();
    }

    /**
     * SseClient构建器
     */
    public static class Builder {
        /**
         * Default client used when the caller supplies none. A read timeout of 0 means no limit,
         * so a stream may stay silent for any length of time.
         */
        private OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true)
                .build();
        private String url;
        private Map<String, String> headers;
        private SseEventListener listener;
        private SimpleFunction func;

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder func(SimpleFunction func) {
            this.func = func;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder listener(SseEventListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * client and func are not checked here; a url and a listener are required.
         */
        public SseClient build() {
            if (url == null) {
                throw new IllegalArgumentException("URL must not be null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Listener must not be null");
            }
            return new SseClient(this);
        }
    }
}
