/*
 * Runs a task repeatedly until it succeeds or a given number of attempts is used up, sleeping a
 * fixed interval between attempts. The supplier overload holds the loop; the runnable overloads
 * wrap their task as a supplier that returns null, and the two-argument overloads pass default
 * counts and a five-second interval.
 */
package com.huawei.snap.codebasecore.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtil {
    private static final Logger log = LoggerFactory.getLogger(RetryUtil.class);

    /**
     * 重试策略配置
     */
    public static <T> T executeWithRetry(
            CheckedSupplier<T> task,
            int maxRetries,
            long retryIntervalMs,
            String taskName
    ) throws Exception {
        // maxRetries counts every attempt, the first included: with 3, attempts one and two fail
        // and sleep, and the third failure is rethrown unchanged. A value of 1 or less rethrows
        // the first failure without sleeping.
        int retryCount = 0;
        while (true) {
            try {
                return task.get();
            } catch (Exception e) {
                retryCount++;
                if (retryCount >= maxRetries) {
                    log.error("[{}] failed after {} attempts: ", taskName, maxRetries, e);
                    throw e;
                }
                log.warn("[{}] attempt {}/{} failed, retrying in {}ms...",
                        taskName, retryCount, maxRetries, retryIntervalMs, e);
                // An interrupt during this sleep throws InterruptedException out of the method,
                // ending the retries.
                Thread.sleep(retryIntervalMs);
            }
        }
    }

    public static void executeWithRetry(
            CheckedRunnable task,
            int maxRetries,
            long retryIntervalMs,
            String taskName
    ) throws Exception {
        executeWithRetry(
                () -> {
                    task.run();
                    return null;
                },
                maxRetries,
                retryIntervalMs,
                taskName
        );
    }

    /**
     * 默认5次重试，间隔5秒
     */
    public static void executeWithRetry(
            CheckedRunnable task,
            String taskName
    ) throws Exception {
        executeWithRetry(task, 5, 5000L, taskName);
    }

    /**
     * 默认3次重试，间隔5秒
     */
    public static <T> T executeWithRetry(
            CheckedSupplier<T> task,
            String taskName
    ) throws Exception {
        return executeWithRetry(task, 3, 5000L, taskName);
    }

    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }
}
