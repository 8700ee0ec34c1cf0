/* Stand-in for the IDE's notification: notify() prints it as the host shows what the plug-in shows. */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class Notification {
    private final String groupId;

    private String title;

    private final String content;

    private final NotificationType type;

    private final List<AnAction> actions = new ArrayList<>();

    private boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public Notification(String groupId, String content, NotificationType type) {
        this(groupId, "", content, type);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public List<AnAction> getActions() {
        return actions;
    }

    public void notify(Project project) {
        host.Host.print("notification", type + " " + (title == null || title.isEmpty() ? "" : title + ": ") + content);
    }

    /**
     * This stub only sets the flag, whereas the IDE's expire also hides the notification's balloon
     * and removes it from the notification log.
     */
    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }

    /** The balloon showing the notification: none, the host prints notifications instead. */
    public com.intellij.openapi.ui.popup.Balloon getBalloon() {
        return null;
    }
}
