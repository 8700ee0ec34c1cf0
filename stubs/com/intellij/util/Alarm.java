/* Stand-in for the IntelliJ Platform's Alarm (not in the kotlin-compiler jar): delayed requests on a pooled thread. */
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
    public enum ThreadToUse {
        SWING_THREAD, POOLED_THREAD
    }

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "alarm");
        thread.setDaemon(true);
        return thread;
    });

    private final List<Future<?>> requests = new ArrayList<>();

    private volatile boolean disposed;

    public Alarm(ThreadToUse threadToUse) {
        this(threadToUse, null);
    }

    public Alarm() {
        this(ThreadToUse.SWING_THREAD, null);
    }

    /**
     * The thread kind is ignored, so every request runs on the shared daemon pool, whereas the
     * platform's Alarm runs SWING_THREAD requests on the event dispatch thread.
     */
    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        if (parentDisposable != null) {
            Disposer.register(parentDisposable, this);
        }
    }

    public synchronized void addRequest(Runnable request, long delayMillis) {
        if (!disposed) {
            requests.removeIf(Future::isDone);
            requests.add(EXECUTOR.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
        }
    }

    public synchronized int cancelAllRequests() {
        int count = 0;
        for (Future<?> request : requests) {
            if (request.cancel(false)) {
                count++;
            }
        }
        requests.clear();
        return count;
    }

    @Override
    public void dispose() {
        disposed = true;
        cancelAllRequests();
    }
}
