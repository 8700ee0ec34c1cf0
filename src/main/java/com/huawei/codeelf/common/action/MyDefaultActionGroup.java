/*
 * Base action group that subclasses extend so their update runs on a background thread rather than
 * the default update thread.
 */
package com.huawei.codeelf.common.action;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import org.jetbrains.annotations.NotNull;

/**
 * 在后台线程执行更新的动作组
 *
 */
public abstract class MyDefaultActionGroup extends DefaultActionGroup {
    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
