/*
 * Defines a three-argument function that returns a map result.
 */
package com.huawei.snap.chat.model;

import java.util.Map;

/**
 * 三参数方法
 */
@FunctionalInterface
public interface ThreeConsumer<T, U, V> {
    Map<String,Object> accept(T t, U u, V v);
}
