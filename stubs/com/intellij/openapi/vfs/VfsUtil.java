/* Stand-in for the IntelliJ Platform's VfsUtil (not in the kotlin-compiler jar; VfsUtilCore is): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

public class VfsUtil extends VfsUtilCore {
    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
        Runnable refresh = () -> {
            for (VirtualFile file : files) {
                if (file != null) {
                    file.refresh(false, recursive);
                }
            }
        };
        if (async) {
            com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute(refresh);
        } else {
            refresh.run();
        }
    }
}
