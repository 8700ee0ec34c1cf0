/*
 * Base for the plug-in's actions. The constructors pass straight to AnAction, and the override
 * makes the platform run every subclass's update on a background thread.
 */
package com.huawei.codeelf.common.action;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.function.Supplier;

import javax.swing.Icon;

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

    public MyAnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public MyAnAction(@NotNull Supplier<String> dynamicText, @Nullable Icon icon) {
        super(dynamicText, icon);
    }

    /**
     * With BGT, update must not touch Swing components. A subclass whose update needs the UI
     * thread has to override this.
     */
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
