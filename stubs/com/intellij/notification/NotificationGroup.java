/* Stand-in for the IDE's notification group (the id notifications are created under). */
package com.intellij.notification;

public class NotificationGroup {
    private final String displayId;

    public NotificationGroup(String displayId) {
        this.displayId = displayId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(displayId, content, type);
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(displayId, title, content, type);
    }
}
