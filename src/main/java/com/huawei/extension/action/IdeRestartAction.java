package com.huawei.extension.action;

import com.huawei.extension.i18.I18nBundle;
import com.huawei.extension.utils.Log;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.UpdateInBackground;
import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

/**
 * Notification action that restarts the IDE.
 *
 */
public class IdeRestartAction extends NotificationAction implements UpdateInBackground {
    public IdeRestartAction() {
        super(I18nBundle.message("ide.restart.title"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent,
        @NotNull Notification notification) {
        // Restarts the whole application, so every open project closes.
        // Application.restart() of the IDE, looked up at run time: the platform core has no restart.
        try {
            ApplicationManager.getApplication().getClass().getMethod("restart")
                .invoke(ApplicationManager.getApplication());
        } catch (ReflectiveOperationException e) {
            Log.info("[IdeRestartAction] The application cannot restart.", e);
        }
    }
}
