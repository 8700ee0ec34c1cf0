/* Stand-in for the IDE's action shown on a notification. */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Supplier;

public abstract class NotificationAction extends AnAction {
    private Notification notification;

    public NotificationAction(String text) {
        super(text);
    }

    public NotificationAction(Supplier<String> dynamicText) {
        super(dynamicText.get());
    }

    /** The host sets the notification the action is run on. */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        actionPerformed(e, notification);
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
