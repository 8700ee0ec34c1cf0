/*
 * Opens the IDE diff viewer, either for two virtual files or for left and right text taken from a
 * BaseDiffContent along with its titles. Each kind has a direct showDiff and an asyncShowDiff that
 * runs the work inside a cancellable background task titled "DiffProgress". The async variants log
 * any exception instead of throwing it. For files, the request is built in the calling thread and
 * only the display step is passed to UiUtils.invokeOnEdt. For content, the async variant hands the
 * whole showDiff call to UiUtils.invokeOnEdt.
 */
package com.huawei.codeelf.common.diff;

import com.huawei.codeelf.common.diff.model.BaseDiffContent;
import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestFactory;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diff tool class, support file comparison, content comparison
 */
public class DiffTool {
    /**
     * Failures are logged with the exception message only, without the stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(DiffTool.class);

    /**
     * File compare
     *
     * @param project the project
     * @param left    the left
     * @param right   the right
     */
    public static void asyncShowDiff(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull VirtualFile left, @org.jetbrains.annotations.NotNull VirtualFile right) {
        // The task is created with cancellation allowed, but the indicator is never checked, so
        // cancelling does not stop the diff once run starts.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "DiffProgress", true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    showDiff(project, left, right);
                } catch (Exception e) {
                    log.error("Diff View: Failed to open diff view. Exception: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * File compare
     *
     * @param project the project
     * @param left    the left
     * @param right   the right
     */
    public static void showDiff(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull VirtualFile left, @org.jetbrains.annotations.NotNull VirtualFile right) {
        DiffManager diffManager = DiffManager.getInstance();
        DiffRequestFactory diffRequestFactory = DiffRequestFactory.getInstance();
        // The request is created before the UI hand-off, so file loading happens off the UI call
        // and only showing the viewer is deferred.
        DiffRequest diffRequest = diffRequestFactory.createFromFiles(project, left, right);
        UiUtils.invokeOnEdt(
                () -> {
                    diffManager.showDiff(project, diffRequest);
                });
    }

    /**
     * Content compare
     *
     * @param project     the project
     * @param diffContent the diff content
     */
    public static void asyncShowDiff(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull BaseDiffContent diffContent) {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "DiffProgress", true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Here the try/catch sits inside the lambda passed to invokeOnEdt, so failures
                // while building or showing the content diff are logged wherever that lambda runs.
                UiUtils.invokeOnEdt(() -> {
                    try {
                        showDiff(project, diffContent);
                    } catch (Exception e) {
                        log.error("Diff View: Failed to open diff view. Exception: {}", e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Content compare
     *
     * @param project     the project
     * @param diffContent the diff content
     */
    public static void showDiff(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull BaseDiffContent diffContent) {
        // Each string becomes plain-text diff content, so both panes show text rather than files.
        DiffContent leftDiffContent = DiffContentFactory.getInstance().create(diffContent.getLeftContent());
        DiffContent rightDiffContent = DiffContentFactory.getInstance().create(diffContent.getRightContent());
        // Argument order is window title, left content, right content, left title, right title;
        // swapping them swaps the panes.
        SimpleDiffRequest diffRequest = new SimpleDiffRequest(diffContent.getTitle(), leftDiffContent, rightDiffContent, diffContent.getLeftTitle(), diffContent.getRightTitle());
        // No thread hand-off is done here, so callers must choose the thread, as asyncShowDiff
        // does through invokeOnEdt.
        DiffManager.getInstance().showDiff(project, diffRequest);
    }
}
