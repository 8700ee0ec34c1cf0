package com.huawei.extension.utils;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.util.Objects;

/**
 * Notifications of the extension mode.
 */
public final class NotificationUtil {
    /**
     * Every notification of the extension mode shares this group id.
     */
    private static final String GROUP_ID = "PromptMaster";

    private NotificationUtil() {
    }

    /**
     * Shows an information notification.
     *
     * @param project project (null for all projects)
     * @param title title
     * @param content content
     * @param action action offered on the notification (may be null)
     * @param expireOnAction whether the notification closes when the action is taken
     */
    public static void info(Project project, String title, String content, NotificationAction action,
        boolean expireOnAction) {
        // Always the information type; the title and content are passed through as they are.
        Notification notification = new Notification(GROUP_ID, title, content, NotificationType.INFORMATION);
        if (Objects.nonNull(action)) {
            notification.addAction(action);
        }
        // Hands the notification to the platform's notification bus, for the given project or,
        // with null, for all of them.
        notification.notify(project);
    }
}
