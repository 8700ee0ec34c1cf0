package com.huawei.utcore.common.bean;

/**
 * A callback that takes four arguments and returns nothing.
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 * @param <W> fourth argument
 */
@FunctionalInterface
public interface QuadConsumer<T, U, V, W> {
    /**
     * Declares no checked exceptions, so lambdas must handle their own.
     */
    void accept(T t, U u, V v, W w);
}
