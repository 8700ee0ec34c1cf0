package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 目录ut流式处理：每次请求只针对DirUtManager队列中的一个方法，结果按批量ut的方式合并到测试文件；
 * 合并后由DirUtManager生成下一个方法的ut
 */
public class DirUTLineHandler extends BatchUTLineHandler {
    /**
     * One handler serves one method, so this flag covers that method only.
     */
    private boolean isNextStarted = false;

    /**
     * DirUTLineHandler
     *
     * @param project   Project
     * @param indicator ProgressIndicator
     * @param body      QuestionBodyData
     */
    public DirUTLineHandler(
            @NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
    }

    /**
     * The answer can arrive in several chunks, each read as its own stream, so the next method is
     * started here, where the one answer is merged, not when a stream ends; only once per method.
     */
    @Override
    public void utPostProcess() {
        super.utPostProcess();
        if (isNextStarted) {
            return;
        }
        isNextStarted = true;
        DirUtManager manager = DirUtManager.getInstance(project);
        // Moves to the next queued method and starts it. The flag set above keeps a later call on
        // this handler from skipping a method.
        manager.incrementIndex();
        manager.generateUt();
    }

    @Override
    String wrapLog(String msg) {
        return "[DirUTLineHandler] " + msg;
    }
}
