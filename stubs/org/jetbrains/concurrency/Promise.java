/* Stand-in for the platform's promise (the core jar has CancellablePromise but not this interface): a result handed to callbacks. */
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public interface Promise<T> {
    Promise<T> onSuccess(Consumer<? super T> handler);

    /** Waits at most the timeout (milliseconds) for the result. */
    default T blockingGet(int timeout) throws TimeoutException, ExecutionException {
        // Only onSuccess ends the wait; no rejection exists here, unlike the platform.
        CompletableFuture<T> result = new CompletableFuture<>();
        onSuccess(result::complete);
        try {
            return result.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }

    /** A promise that already has its result. */
    static <T> Promise<T> resolved(T result) {
        return new Promise<T>() {
            @Override
            public Promise<T> onSuccess(Consumer<? super T> handler) {
                handler.accept(result);
                return this;
            }
        };
    }
}
