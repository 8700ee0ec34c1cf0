/*
 * Base class for the plugin's notification buttons: it passes a fixed or supplied label to the
 * platform NotificationAction and asks for background-thread updates, leaving only actionPerformed
 * to the subclasses shown.
 */
package com.huawei.toolkit.action;

import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.util.NlsContexts;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 我的通知动作
 *
 */
public abstract class MyNotificationAction extends NotificationAction {
    /**
     * 我的通知动作
     *
     * @param text 动作内容
     */
    public MyNotificationAction(@Nullable @NlsContexts.NotificationContent String text) {
        super(text);
    }

    /**
     * The label comes from a Supplier instead of being fixed at construction.
     */
    public MyNotificationAction(@NotNull Supplier<@NlsContexts.NotificationContent String> dynamicText) {
        super(dynamicText);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // BGT makes the platform run this action's update checks on a background thread, so they
        // must not touch UI components.
        return ActionUpdateThread.BGT;
    }
}
