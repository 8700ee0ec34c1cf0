/*
 * Runs one task for a project on the shared application scheduler, both on a fixed delay and on
 * demand through a debounced trigger, and never lets two runs overlap. isRunning guards each run;
 * a call that finds it set sets isWaiting, so one more run follows the current one. The Hibernate
 * session factory is opened in the constructor and closed on disposal, right away if idle or by
 * the run in progress when it ends.
 */
package com.huawei.snap.codebase.service;

import com.huawei.snap.codebase.util.HibernateUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectBoundTaskService {
    private static final Logger log = LoggerFactory.getLogger(ProjectBoundTaskService.class);
    private final Project project;
    private final Disposable disposable;
    /**
     * Volatile so that scheduler threads see disposal at once.
     */
    private volatile boolean disposed;
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Several requests made during one run collapse into a single follow-up run.
     */
    private final AtomicBoolean isWaiting = new AtomicBoolean(false);
    private final ScheduledExecutorService executor;
    private final Runnable taskLogic;
    private final ScheduledFuture<?> scheduledFuture;
    /**
     * Holds the pending triggerNow run, so a newer trigger can cancel it.
     */
    private final AtomicReference<ScheduledFuture<?>> debounceFuture = new AtomicReference<>();
    private final long delaySeconds;

    public ProjectBoundTaskService(@NotNull Project project, @NotNull Runnable taskLogic, long delaySeconds, long intervalSeconds, String taskName) {
        this.project = project;
        this.taskLogic = taskLogic;
        this.delaySeconds = delaySeconds;
        this.executor = AppExecutorUtil.getAppScheduledExecutorService();

        this.disposable = Disposer.newDisposable(taskName);
        // Registering under the project means disposal also happens when the project closes, even
        // if dispose is never called.
        Disposer.register(project, this.disposable);

        // 启动定时任务
        this.scheduledFuture = this.executor.scheduleWithFixedDelay(
                () -> {
                    // The scheduled run starts after delaySeconds and repeats intervalSeconds
                    // after each run ends.
                    if (!this.disposed) {
                        runTask();
                    }
                },
                // 初始延迟
                delaySeconds,
                intervalSeconds,
                TimeUnit.SECONDS
        );

        Disposer.register(this.disposable, () -> {
            this.disposed = true;
            // 取消定时任务
            this.scheduledFuture.cancel(false);
            // 取消防抖任务
            ScheduledFuture<?> future = this.debounceFuture.getAndSet(null);
            if (future != null) {
                future.cancel(false);
            }
            // 关闭SessionFactory；若任务正在执行，则由该任务结束时关闭
            if (this.isRunning.compareAndSet(false, true)) {
                HibernateUtil.closeSessionFactory(project);
            }
        });

        HibernateUtil.createSessionFactory(project);
    }

    private void runTask() {
        if (this.project.isDisposed()) {
            return;
        }
        // Only one caller wins the flag; a loser only records that another run is wanted.
        if (!this.isRunning.compareAndSet(false, true)) {
            this.isWaiting.set(true);
            return;
        }
        try {
            this.taskLogic.run();
        } catch (Exception e) {
            // Exceptions are logged at debug level and not rethrown, so the fixed-delay schedule
            // keeps going, since an exception escaping would stop its repeats.
            log.debug("[codebase] Error: " + e.getMessage());
        } finally {
            // The flag is cleared before the disposal check, so when dispose races with the end of
            // a run, only one side wins the compareAndSet and closes the factory.
            this.isRunning.set(false);
            if (this.disposed && this.isRunning.compareAndSet(false, true)) {
                HibernateUtil.closeSessionFactory(this.project);
            } else if (this.isWaiting.get()) {
                this.isWaiting.set(false);
                // The follow-up is queued on the executor, not called here, so it competes for
                // isRunning again; it runs at most once for all requests recorded so far.
                this.executor.execute(this::runTask);
            }
        }
    }

    /**
     * Example with a 3-second delay: calls at t=0 and t=2 cancel the first pending run and leave
     * one run at t=5.
     */
    public void triggerNow() {
        if (!this.disposed) {
            // 取消之前的延迟任务（防抖）
            ScheduledFuture<?> oldFuture = this.debounceFuture.getAndSet(null);
            // cancel(false) does not interrupt a run that has already started; it only stops one
            // still waiting.
            if (oldFuture != null && !oldFuture.isDone()) {
                oldFuture.cancel(false);
            }

            // 创建新的延迟任务
            ScheduledFuture<?> newFuture = this.executor.schedule(() -> {
                if (!this.disposed) {
                    runTask();
                }
            }, this.delaySeconds, TimeUnit.SECONDS);  // 延迟时间可调整

            this.debounceFuture.set(newFuture);
        }
    }

    /**
     * Triggers the registered disposal callback, just as project closing would.
     */
    public void dispose() {
        Disposer.dispose(this.disposable);
    }

    /**
     * Reads the run flag, which also stays set for good once disposal has claimed it.
     */
    public boolean isNotRunning() {
        return !this.isRunning.get();
    }
}
