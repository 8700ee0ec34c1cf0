/* Stand-in for the platform's promise (the core jar has CancellablePromise but not this interface): a result handed to callbacks. */
package org.jetbrains.concurrency;

import java.util.function.Consumer;

public interface Promise<T> {
    Promise<T> onSuccess(Consumer<? super T> handler);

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
