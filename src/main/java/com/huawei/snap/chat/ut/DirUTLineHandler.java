package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 目录ut流式处理：每次请求只针对DirUtManager队列中的一个方法，结果按批量ut的方式合并到测试文件；
 * 流结束后由DirUtManager生成下一个方法的ut
 */
public class DirUTLineHandler extends BatchUTLineHandler {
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

    @Override
    public void streamFinished() {
        super.streamFinished();
        DirUtManager manager = DirUtManager.getInstance(project);
        manager.incrementIndex();
        manager.generateUt();
    }

    @Override
    String wrapLog(String msg) {
        return "[DirUTLineHandler] " + msg;
    }
}
