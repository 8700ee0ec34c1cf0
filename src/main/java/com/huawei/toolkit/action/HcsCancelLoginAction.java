/*
 * Notification button that runs a caller-supplied callback, then expires the notification it was
 * clicked on.
 */
package com.huawei.toolkit.action;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * hcs取消登录动作
 */
public class HcsCancelLoginAction extends MyNotificationAction {
    private Runnable runnable;

    public HcsCancelLoginAction(@Nullable String text, Runnable runnable) {
        super(text);
        this.runnable = runnable;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
        // The callback runs first, so if it throws, expire below is skipped and the notification
        // stays open.
        runnable.run();
        notification.expire();
    }
}
