/*
 * Handles a streamed HTTP response by recording its status and then handing the body publisher to
 * an SseSubscriber, which receives the chunks. The status must be recorded in onStatusReceived
 * before onStream runs, because the subscriber gets the value held at subscription time. Errors go
 * to errorCallBack, and the header and body-part callbacks only log.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.progress.ProgressIndicator;

import io.netty.handler.codec.http.HttpHeaders;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.handler.StreamedAsyncHandler;
import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseStreamedHandler implements StreamedAsyncHandler<AsyncHandler.State> {
    private static final Logger log = LoggerFactory.getLogger(SseStreamedHandler.class);
    private final Consumer<ByteBuffer> callback;

    private final Consumer<Throwable> errorCallBack;

    private final ProgressIndicator indicator;
    private final Runnable close;
    /**
     * Null until onStatusReceived runs. A subscriber created while it is still null skips its
     * status check on completion.
     */
    private HttpResponseStatus currentStatus;

    public SseStreamedHandler(@NotNull Consumer<ByteBuffer> callback,
                              @NotNull Consumer<Throwable> errorCallBack,
                              ProgressIndicator indicator,
                              Runnable close) {
        this.callback = callback;
        this.errorCallBack = errorCallBack;
        this.indicator = indicator;
        this.close = close;
    }

    @Override
    public State onStream(Publisher publisher) {
        // currentStatus is passed by value, so a status recorded after this call never reaches the
        // subscriber.
        publisher.subscribe(new SseSubscriber(callback, indicator, close, errorCallBack, currentStatus));
        log.info("SseStreamedHandler-> onStream");
        return State.CONTINUE;
    }

    @Override
    public State onStatusReceived(HttpResponseStatus responseStatus) {
        currentStatus = responseStatus;
        log.info("SseStreamedHandler-> onStatusReceived Url:{}, StatusCode:{}",
            CommonUtil.anonymize(responseStatus.getUri().getBaseUrl()), responseStatus.getStatusCode());
        return State.CONTINUE;
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) {
        log.info("SseStreamedHandler-> onHeadersReceived");
        return State.CONTINUE;
    }

    @Override
    public State onBodyPartReceived(HttpResponseBodyPart bodyPart) {
        log.info("SseStreamedHandler-> onBodyPartReceived");
        // Only logs here. Chunk data reaches the callback through the subscriber created in
        // onStream.
        return State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable throwable) {
        // The caller is notified before logging, and the logged message is anonymized.
        errorCallBack.accept(throwable);
        log.error("SseStreamedHandler-> onThrowable, {}", CommonUtil.anonymize(throwable.getMessage()));
    }

    @Override
    public State onCompleted() {
        log.info("SseStreamedHandler-> onCompleted");
        return State.ABORT;
    }
}
