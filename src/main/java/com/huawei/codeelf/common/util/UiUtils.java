/*
 * Runs work on the IDE event dispatch thread or the shared application pool, and reports the UI or
 * editor theme as "dark" or "light".
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.ui.ColorUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UiUtils
 */
public class UiUtils {

    private static final Logger log = LoggerFactory.getLogger(UiUtils.class);

    private UiUtils() {
    }

    /**
     * 通过Application.invokeLater执行Runnable或调用现有线程直接执行
     *
     * @param runnable 任务
     */
    public static void invokeOnEdt(@NotNull Runnable runnable) {
        Application application = ApplicationManager.getApplication();

        // On the dispatch thread the runnable finishes before this method returns. Elsewhere it is
        // only queued, so the caller cannot assume it has run yet.
        if (application.isDispatchThread()) {
            runnable.run();
        } else {
            application.invokeLater(runnable);
        }
    }

    /**
     * 执行异步任务
     *
     * @param runnable 任务
     */
    public static void runPooledThread(Runnable runnable) {
        // Exceptions are caught and logged here because the Future returned by submit is discarded
        // and would otherwise hide them. Errors are not caught.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error("runPooledThread has an error", e);
            }
        });
    }

    public static String getThemeColor() {
        // Based only on the IDE look-and-feel, so it can differ from getEditorThemeColor.
        if (UIUtil.isUnderDarcula()) {
            return "dark";
        }
        return "light";
    }

    public static String getEditorThemeColor() {
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme globalScheme = editorColorsManager.getGlobalScheme();
        // Judged from the global editor scheme's background colour, independent of the IDE
        // look-and-feel.
        if (ColorUtil.isDark(globalScheme.getDefaultBackground())) {
            return "dark";
        }
        return "light";
    }
}
