/*
 * Notification button that starts a login through one of two singleton services, then expires the
 * notification; the flag fixed at construction picks HcsThirdService when true and HcsService when
 * false.
 */
package com.huawei.toolkit.action;

import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * hcs登录通知动作
 */
public class HcsLoginNotificationAction extends MyNotificationAction {
    private boolean isThird = false;

    /**
     * 构造HcsLoginNotificationAction对象
     *
     * @param text 操作名称
     * @param isThird 是否第三方登录
     */
    public HcsLoginNotificationAction(@Nullable String text, boolean isThird) {
        super(text);
        this.isThird = isThird;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
        if (isThird) {
            HcsThirdService.getInstance().login();
        } else {
            HcsService.getInstance().login();
        }
        // Reached only after login() returns, so the notification stays visible until the chosen
        // service's call ends.
        notification.expire();
    }
}
