/*
 * Base class for webview message handlers: each subclass implements handle and pushes results
 * through safeEmit into a replaying Reactor sink, which subscribers read via updates().
 * handleAsync moves the blocking handle call onto the bounded elastic scheduler. setUpdates
 * replaces the sink, letting several handlers share one stream.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

public abstract class HandleWebviewMessageUseCase {

    private static final Logger log = LoggerFactory.getLogger(HandleWebviewMessageUseCase.class);

    /**
     * replay().all() keeps every emitted message, so a subscriber that joins late still receives
     * the full history.
     */
    Sinks.Many<ExtensionMessage> updates = Sinks.many().replay().all();
    private final Object emitLock = new Object();

    public Flux<ExtensionMessage> updates() {
        // Buffers up to 1000 items while downstream lags and delivers them on the parallel
        // scheduler, prefetching 256.
        return updates.asFlux()
                .onBackpressureBuffer(1000)
                .publishOn(Schedulers.parallel(), false, 256);
    }

    /**
     * Serialised on emitLock so concurrent emits do not race on the sink. A terminated sink is
     * replaced and the message is tried once on the new one; other failures are retried up to five
     * more times without delay, and the last result is returned.
     */
    protected Sinks.EmitResult safeEmit(ExtensionMessage message) {
        synchronized (emitLock) {
            Sinks.EmitResult result = updates.tryEmitNext(message);
            if (result.isFailure()) {
                log.error("Failed to emit message {}: {}", message, result);

                if (result == Sinks.EmitResult.FAIL_TERMINATED) {
                    log.warn("Sink was terminated, recreating...");
                    updates = Sinks.many().replay().all();
                    return updates.tryEmitNext(message);
                } else {
                    int attempts = 0;
                    while (attempts < 5 && result.isFailure()) {
                        log.warn("Retrying emit message (attempt {}/5)...", attempts + 1);
                        result = updates.tryEmitNext(message);
                        attempts++;
                    }
                }
            }
            return result;
        }
    }

    public abstract ExtensionMessage handle(WebviewMessage message, Project project) throws Exception;

    public Mono<ExtensionMessage> handleAsync(WebviewMessage message, Project project) {
        return Mono.fromCallable(() -> handle(message, project))
                .subscribeOn(Schedulers.boundedElastic());
    }

    public void setUpdates(Sinks.Many<ExtensionMessage> updates) {
        this.updates = updates;
    }

    public Sinks.Many<ExtensionMessage> getUpdates() {
        return this.updates;
    }

    public Object getEmitLock() {
        return emitLock;
    }

}
