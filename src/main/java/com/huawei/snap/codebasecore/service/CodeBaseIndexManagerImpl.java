/*
 * Implements the status polling, disposal and progress publishing that the abstract index manager
 * leaves open. createCodebaseStatusTask removes any earlier poller, then starts one daemon thread
 * that asks CodeBaseService for the push task status every two seconds. disposeCodebaseStatusTask
 * cancels that schedule and shuts its executor down. On project closing both the base-class index
 * timer and this poller are stopped, and progress updates hand the current push task to the shared
 * subject.
 */
package com.huawei.snap.codebasecore.service;

import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.intellij.openapi.project.Project;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of CodeBaseIndexManager
 */
public class CodeBaseIndexManagerImpl extends CodeBaseIndexManager {
    private static final Logger log = LoggerFactory.getLogger(CodeBaseIndexManagerImpl.class);
    private ScheduledExecutorService statusQueryScheduler;
    private ScheduledFuture<?> statusQueryTaskFuture;
    private static final long STATUS_QUERY_INTERVAL_SECONDS = 2;

    /**
     * Constructor
     *
     * @param project Project instance
     */
    public CodeBaseIndexManagerImpl(Project project) {
        super(project);
    }

    @Override
    public void createCodebaseStatusTask() {
        // Disposing first means repeated calls never leave two pollers running side by side.
        disposeCodebaseStatusTask();
        CodeBaseKernelUtil.initCodeBaseProject(project);
        
        // ObjectUtils.isEmpty is true for a null push task, so polling is only started when a task
        // object exists.
        if (ObjectUtils.isEmpty(codebasePushTask)) {
            log.info("[agentcore-codebase] get push task id failed, cannot start to check codebase task status");
            return;
        }
        
        log.info("[agentcore-codebase] start to check codebase task status");
        
        statusQueryScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "CodeBase-Status-Query");
            // A daemon thread does not keep the JVM alive if disposal is never called.
            thread.setDaemon(true);
            return thread;
        });

        // With a fixed delay each query starts two seconds after the previous one ends, so slow
        // queries never overlap; the first runs after two seconds.
        statusQueryTaskFuture = statusQueryScheduler.scheduleWithFixedDelay(() -> {
            // An exception escaping the task would stop all later runs of this schedule, so it is
            // caught and logged.
            try {
                CodeBaseService.getInstance().getCodeBasePushTaskStatus(project);
            } catch (Exception e) {
                log.error("[agentcore-codebase] Query status task failed", e);
            }
        }, STATUS_QUERY_INTERVAL_SECONDS, STATUS_QUERY_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void disposeCodebaseStatusTask() {
        if (statusQueryTaskFuture != null && !statusQueryTaskFuture.isCancelled()) {
            log.info("[agentcore-codebase] Cancelling status query task");
            // Passing false lets a query that is already running finish rather than interrupting
            // it.
            statusQueryTaskFuture.cancel(false);
            statusQueryTaskFuture = null;
        }

        if (statusQueryScheduler != null && !statusQueryScheduler.isShutdown()) {
            log.info("[agentcore-codebase] Shutting down status query scheduler");
            statusQueryScheduler.shutdown();
            try {
                // Waits up to five seconds for a running query, then interrupts it.
                if (!statusQueryScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    statusQueryScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                statusQueryScheduler.shutdownNow();
            }
            statusQueryScheduler = null;
        }
    }

    @Override
    public void disposeWhileProjectClosing() {
        dispose();
        disposeCodebaseStatusTask();
        log.info("[agentcore-codebase] Project closing, all resources disposed");
    }

    /**
     * RxJava subjects expect onNext calls one at a time, so the lock serialises callers from
     * different threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void updateCodebaseProgress() {
        lock.lock();
        try {
            codebasePushTaskPublishSubject.onNext(codebasePushTask);
        } finally {
            lock.unlock();
        }
    }
}
