/*
 * Hands out one shared fixed pool of five worker threads through a static getter; the private
 * constructor keeps the class from being instantiated.
 */
package com.huawei.snap.code;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 线程池工具
 *
 */
public final class PromptExecutors {
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(5);

    private PromptExecutors() {
    }

    /**
     * 获取线程池
     *
     * @return {@link Executor}
     */
    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
