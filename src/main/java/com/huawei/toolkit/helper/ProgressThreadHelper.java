/*
 * Runs subclass work as a cancellable Task.Backgroundable through ProgressManager. The task uses
 * getProject(), or the last focused project when that is null. Each run calls runInBackground with
 * the task's indicator, then queues runInUi on the UI thread with invokeLater. onCancel forwards
 * to cancel, which does nothing unless a subclass overrides it.
 */
package com.huawei.toolkit.helper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs work as a cancellable background task with progress, then continues on the UI thread.
 */
public abstract class ProgressThreadHelper {
    public void run() {
        Project project = ObjectUtils.isEmpty(getProject()) ? ProjectStructureHelper.getLastFocusProject() : getProject();

        ProgressManager.getInstance().run(new Task.Backgroundable(project, getTitle(), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                ProgressThreadHelper.this.runInBackground(indicator);
                // If runInBackground throws, this line is never reached and runInUi does not run.
                ApplicationManager.getApplication().invokeLater(ProgressThreadHelper.this::runInUi);
            }

            @Override
            public void onCancel() {
                ProgressThreadHelper.this.cancel();
            }
        });
    }

    protected abstract String getTitle();

    @Nullable
    protected abstract Project getProject();

    protected abstract void runInBackground(ProgressIndicator indicator);

    protected abstract void runInUi();

    public void cancel() {
    }
}
