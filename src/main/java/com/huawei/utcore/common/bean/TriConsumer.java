package com.huawei.utcore.common.bean;

/**
 * A callback that takes three arguments and returns nothing.
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 */
@FunctionalInterface
public interface TriConsumer<T, U, V> {
    /**
     * Declares no checked exceptions, so lambdas must handle their own.
     */
    void accept(T t, U u, V v);
}
