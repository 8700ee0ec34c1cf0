package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.CommonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import org.jetbrains.annotations.NotNull;

/**
 * 线程切换
 */
public class Threads {

    /**
     * 执行读取线程
     *
     * @param act act
     * @param <T> T
     *
     * @return T
     */
    public static <T> T readAction(@NotNull Computable<T> act) {
        // Runs the computation under the platform read lock and returns its result.
        return ApplicationManager.getApplication().runReadAction(act);
    }

    /**
     * 执行写入线程
     *
     * @param act act
     * @param <T> T
     *
     * @return T
     */
    public static <T> T writeAction(@NotNull Computable<T> act) {
        // Runs under the write lock. The platform expects write actions to be run on the event
        // dispatch thread.
        return ApplicationManager.getApplication().runWriteAction((com.intellij.openapi.util.ThrowableComputable<T, RuntimeException>) act::compute);
    }

    /**
     * 执行读取线程
     *
     * @param act act
     * @param <T> T
     */
    public static <T> void readAction(@NotNull Runnable act) {
        ApplicationManager.getApplication().runReadAction(act);
    }

    /**
     * 执行写入线程
     *
     * @param act act
     * @param <T> T
     */
    public static <T> void writeAction(@NotNull Runnable act) {
        ApplicationManager.getApplication().runWriteAction(act);
    }

    /**
     * 执行写入线程
     *
     * @param act act
     * @param project project
     */
    public static void writeCommand(Project project, Runnable act) {
        // Unlike writeAction, this also records the change as a command, so it appears in the
        // project's undo history.
        WriteCommandAction.runWriteCommandAction(project, act);
    }

    /**
     * The changes made by act do not form their own undo step.
     */
    public static void undoTransparentAction(@NotNull Runnable act) {
        CommonUtil.runUndoTransparentAction(act);
    }
}
