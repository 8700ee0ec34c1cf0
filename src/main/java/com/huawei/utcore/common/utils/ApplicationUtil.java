package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * 线程工具
 */
public class ApplicationUtil {
    /**
     * True only on the IDE's event dispatch thread, where UI work and write actions must run.
     */
    public static boolean isDispatchThread() {
        return ApplicationManager.getApplication().isDispatchThread();
    }

    public static boolean isUnitTestMode() {
        return ApplicationManager.getApplication().isUnitTestMode();
    }

    /**
     * 异步执行
     *
     * @param runnable 类
     */
    public static void invokeLater(@NotNull Runnable runnable) {
        // Queues the runnable on the event dispatch thread and returns at once; it runs under the
        // default modality, so it may wait while a modal dialog is open.
        ApplicationManager.getApplication().invokeLater(runnable);
    }


    /**
     * 异步执行
     *
     * @param runnable 类
     * @param state    ModalityState
     */
    public static void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
        // The given modality state decides whether the runnable may run while a modal dialog is
        // showing.
        ApplicationManager.getApplication().invokeLater(runnable, state);
    }

    /**
     * 同步执行
     *
     * @param runnable 类
     * @throws ProcessCanceledException 异常
     */
    public static void invokeAndWait(@NotNull Runnable runnable) throws ProcessCanceledException {
        // Blocks the caller until the runnable has finished on the event dispatch thread; calling
        // it from a thread that holds a read lock can deadlock.
        ApplicationManager.getApplication().invokeAndWait(runnable, ModalityState.defaultModalityState());
    }

    /**
     * 异步线程池
     *
     * @param action 类
     * @return java.util.concurrent.Future
     */
    public static Future<?> executeOnPooledThread(@NotNull Runnable action) {
        return AppExecutorUtil.getAppExecutorService().submit(action);
    }

    /**
     * 异步线程池
     *
     * @param action 类
     * @param <T>    泛型
     * @return java.util.concurrent.Future
     */
    public static <T> Future<T> executeOnPooledThread(@NotNull Callable<T> action) {
        // The returned Future yields the callable's result, or wraps its exception when get is
        // called.
        return AppExecutorUtil.getAppExecutorService().submit(action);
    }

    /**
     * 运行在只读事务中
     * <p>
     * 未接管事务
     *
     * @param action 类
     */
    public static void runReadAction(@NotNull Runnable action) {
        // The action runs under the platform read lock, so PSI can be read while it runs.
        ApplicationManager.getApplication().runReadAction(action);
    }

    /**
     * 运行在可写事务中
     * <p>
     * 未接管事务
     *
     * @param action 类
     */
    public static void runWriteAction(@NotNull Runnable action) {
        // Write actions must be started on the event dispatch thread; the action runs under the
        // exclusive write lock.
        ApplicationManager.getApplication().runWriteAction(action);
    }

    /**
     * 调用插件中注册的类
     *
     * @param serviceClass 类
     * @param <T>          泛型
     * @return 类实例
     */
    public static <T> T getService(@NotNull Class<T> serviceClass) {
        // Looks up an application-level service registered by a plugin.
        return ApplicationManager.getApplication().getService(serviceClass);
    }

    /**
     * 用于与广播使用
     *
     * @return MessageBus
     */
    public static MessageBus getMessageBus() {
        return ApplicationManager.getApplication().getMessageBus();
    }
}
