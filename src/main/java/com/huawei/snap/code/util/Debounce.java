/*
 * Debounces tasks per key. schedule runs a task 500 ms later on the IDE's shared scheduled
 * executor, and a newer call with the same key cancels the older pending task, so only the last
 * task of a burst runs. TASKS holds the pending future for each key.
 */
package com.huawei.snap.code.util;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按key防抖：同一key在延迟时间内再次调度时取消前一个任务，只执行最后一个
 */
public class Debounce {
    private static final Logger log = LoggerFactory.getLogger(Debounce.class);

    /**
     * 防抖延迟，毫秒
     */
    private static final long DELAY_MILLIS = 500L;

    private static final Map<String, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

    /**
     * 调度任务，替换同一key下尚未执行的任务
     *
     * @param key 任务key，如请求id
     * @param task 任务
     */
    public static void schedule(String key, Runnable task) {
        // The one-element array lets the lambda refer to its own future, which is assigned only
        // after schedule returns.
        ScheduledFuture<?>[] scheduled = new ScheduledFuture<?>[1];
        scheduled[0] = AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            // The two-argument remove drops the entry only while it still maps to this future, so
            // a newer task's entry stays.
            TASKS.remove(key, scheduled[0]);
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("debounced task failed, key:{}", key, e);
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = TASKS.put(key, scheduled[0]);
        if (previous != null) {
            // cancel(false) does not interrupt a task that has already started.
            previous.cancel(false);
        }
    }
}
