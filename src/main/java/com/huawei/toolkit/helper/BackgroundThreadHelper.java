package com.huawei.toolkit.helper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.concurrency.AppExecutorUtil;

/**
 * Runs work on a pooled thread, then continues on the UI thread.
 */
public abstract class BackgroundThreadHelper {
    /**
     * runInUi is queued only after runInBackground returns; an exception in runInBackground skips
     * it.
     */
    public void run() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            runInBackground();
            ApplicationManager.getApplication().invokeLater(this::runInUi);

        });
    }

    protected abstract void runInBackground();

    protected abstract void runInUi();
}
