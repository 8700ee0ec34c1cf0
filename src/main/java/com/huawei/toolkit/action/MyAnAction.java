/*
 * Abstract base that fixes only the update thread; subclasses still supply actionPerformed and may
 * pass display text through the second constructor.
 */
package com.huawei.toolkit.action;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 插件动作基类，在后台线程更新
 */
public abstract class MyAnAction extends AnAction {
    public MyAnAction() {
    }

    public MyAnAction(@Nullable String text) {
        super(text);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // BGT makes the platform call update() off the UI thread.
        return ActionUpdateThread.BGT;
    }
}
