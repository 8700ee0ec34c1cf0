/*
 * Stand-in for the IDE's AbstractLayoutCodeProcessor (reformat / optimize-imports runs). The core has no formatter, so
 * a run leaves the file as it is.
 */
package com.intellij.codeInsight.actions;

public abstract class AbstractLayoutCodeProcessor {
    private Runnable postRunnable;

    public void runWithoutProgress() {
    }

    public void setPostRunnable(Runnable postRunnable) {
        this.postRunnable = postRunnable;
    }

    public void run() {
        runWithoutProgress();
        if (postRunnable != null) {
            postRunnable.run();
        }
    }
}
