package com.huawei.utcore.common.bean;

/**
 * A callback that takes five arguments and returns nothing.
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 * @param <W> fourth argument
 * @param <X> fifth argument
 */
@FunctionalInterface
public interface PentConsumer<T, U, V, W, X> {
    /**
     * Declares no checked exceptions, so lambdas must handle their own.
     */
    void accept(T t, U u, V v, W w, X x);
}
