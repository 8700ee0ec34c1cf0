/* Stand-in for the IntelliJ Platform's RefreshQueue (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

/** Refreshes the given files (the core's local file system reads the disk again), then runs the finish action. */
public class RefreshQueue {
    private static final RefreshQueue INSTANCE = new RefreshQueue();

    public static RefreshQueue getInstance() {
        return INSTANCE;
    }

    public void refresh(boolean async, boolean recursive, Runnable finishRunnable, VirtualFile... files) {
        Runnable work = () -> {
            for (VirtualFile file : files) {
                file.refresh(false, recursive);
            }
            if (finishRunnable != null) {
                finishRunnable.run();
            }
        };
        if (async) {
            AppExecutorUtil.getAppExecutorService().execute(work);
        } else {
            work.run();
        }
    }
}
