package com.huawei.localcore.common.xl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves cross-file references in the background, one at a time, to fill the cross-file context caches; when
 * too many wait, new ones are dropped (the next completion resolves them again).
 */
public final class XlContextBackgroundQueue {
    private static final Logger log = LoggerFactory.getLogger(XlContextBackgroundQueue.class);

    /**
     * Bound of the waiting queue; the task being run is not counted.
     */
    private static final int MAX_WAITING_TASKS = 1000;

    /**
     * One thread, so resolutions run one at a time in submission order. The daemon flag keeps the
     * thread from holding the JVM open. DiscardPolicy drops a task silently once 1000 wait, with
     * no exception to the caller.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(MAX_WAITING_TASKS), runnable -> {
            Thread thread = new Thread(runnable, "xl-context-resolve");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.DiscardPolicy());

    private XlContextBackgroundQueue() {
    }

    /**
     * Queues the resolution of an element into a cache.
     *
     * @param cache cache of the file
     * @param element element to resolve
     * @param file file the element is in
     * @param isInGenerate whether it is resolved while a completion is generated
     */
    public static void addResolveTask(XlContextFileCache cache, PsiElement element, PsiFile file,
        boolean isInGenerate) {
        // A null argument queues nothing.
        if (cache == null || element == null || file == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            // A failure is only logged, and the thread goes on to the next task; Errors are not
            // caught.
            try {
                cache.resolveElement(element, file, isInGenerate);
            } catch (RuntimeException e) {
                log.warn("[XlContextBackgroundQueue] resolve failed", e);
            }
        });
    }
}
