/*
 * Thin wrappers over ProgressManager that run a Runnable either on the calling thread under an
 * invisible progress indicator, or in a modal, non-cancellable progress dialog with an empty title
 * that blocks until the work ends.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

public class ProcessUtil {
    public static void runProcess(Runnable r) {
        ProgressManager.getInstance().runProcess(r, new EmptyProgressIndicator());
    }
    public static void runProcessWithProgressSynchronously(Project proj, Runnable r){
        ProgressManager.getInstance().runProcessWithProgressSynchronously(r, "", false, proj);
    }
}
