/*
 * Receives the body chunks of a streamed response and passes each byte buffer to callback, unless
 * the progress indicator has been cancelled. It requests unbounded demand on subscribe, so the
 * publisher never waits for further requests. On completion it reports a status of 300 or above to
 * errorCallBack as a JSON-style message, and stream errors are only logged.
 */
package com.huawei.toolkit.sse;

import com.intellij.openapi.progress.ProgressIndicator;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.netty.EagerResponseBodyPart;
import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseSubscriber implements Subscriber<EagerResponseBodyPart> {
    private static final Logger log = LoggerFactory.getLogger(SseSubscriber.class);
    private final Consumer<ByteBuffer> callback;
    private final ProgressIndicator indicator;
    private final Runnable close;
    private final Consumer<Throwable> errorCallBack;
    private HttpResponseStatus currentStatus;

    public SseSubscriber(@NotNull Consumer<ByteBuffer> callback, ProgressIndicator indicator,
        Runnable close, Consumer<Throwable> errorCallBack, HttpResponseStatus currentStatus) {
        this.callback = callback;
        this.indicator = indicator;
        this.close = close;
        this.errorCallBack = errorCallBack;
        this.currentStatus = currentStatus;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        // Long.MAX_VALUE means unbounded demand under Reactive Streams, so no later request()
        // calls are needed.
        subscription.request(Long.MAX_VALUE);
        log.info("SseSubscriber-> onSubscribe");
    }

    @Override
    public void onNext(EagerResponseBodyPart eagerResponseBodyPart) {
        // Cancellation is checked for every chunk. When cancelled, close runs and the chunk is
        // dropped, and each later chunk that still arrives runs close again.
        if (indicator.isCanceled()) {
            log.info("Close SSE request at onNext by indicator.");
            close.run();
            return;
        }
        try {
            ByteBuffer byteBuffer = eagerResponseBodyPart.getBodyByteBuffer();
            log.debug("SseSubscriber-> onNext");
            // An exception from the callback is caught and logged, so one failing chunk does not
            // stop delivery of the next ones.
            callback.accept(byteBuffer);
        } catch (Exception e) {
            log.error("SseSubscriber-> onNext, {}", e.getMessage());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Only logged here; errorCallBack is not called from this method.
        log.error("SseSubscriber-> onError, {}", throwable.getMessage());
    }

    @Override
    public void onComplete() {
        // For example, a 404 status gives {"statusCode":"404", "url":"<request url>"}, with the
        // code as a string. A 200 status or a null status sends nothing.
        if (ObjectUtils.isNotEmpty(currentStatus) && currentStatus.getStatusCode() >= 300) {
            errorCallBack.accept(new Exception(String.format("{\"statusCode\":\"%s\", \"url\":\"%s\"}",
                currentStatus.getStatusCode(), currentStatus.getUri().toUrl())));
        }
        log.info("SseSubscriber-> onComplete");
    }
}
