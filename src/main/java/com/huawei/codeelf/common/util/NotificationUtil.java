/*
 * Wraps the IDE's NotificationGroupManager to show balloons from two registered groups: GROUP_ID
 * for the ordinary ones and STICKY_GROUP_ID for warnNotHide. Every method takes a notification
 * from its group, attaches any non-null actions and calls notify for the project. myWarn also
 * keeps the last warning it showed in static state and expires it before showing the next. The
 * notifyByVisible methods check window focus first, and functionCallNeedNotification tells callers
 * which agent tool calls deserve a notification.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.Set;

/**
 * Shows the plug-in's notifications (balloons in the IDE).
 */
public final class NotificationUtil {
    /**
     * Group of the notifications that hide by themselves.
     */
    public static final String GROUP_ID = "com.huawei.codebot.codeelf";

    /**
     * Group of the notifications that stay until the user closes them.
     */
    public static final String STICKY_GROUP_ID = "com.huawei.codebot.codeelf.sticky";

    /**
     * Agent tools that wait for the user's approval, so their call is worth a notification.
     */
    private static final Set<String> APPROVAL_TOOLS = Set.of("execute_command", "write_to_file", "replace_in_file",
        "use_mcp_tool", "access_mcp_resource");

    /**
     * Shared across all projects; read and written only inside the synchronized myWarn, under the
     * class lock.
     */
    private static Notification lastMyWarn;

    private NotificationUtil() {
    }

    public static void info(Project project, String title, String content, NotificationAction action) {
        // A null action shows the balloon with no action.
        notify(project, GROUP_ID, title, content, NotificationType.INFORMATION, action);
    }

    public static void infos(Project project, String title, String content, List<NotificationAction> actions) {
        showNotificationList(project, title, content, actions, NotificationType.INFORMATION);
    }

    public static void warn(Project project, String title, String content, NotificationAction action) {
        notify(project, GROUP_ID, title, content, NotificationType.WARNING, action);
    }

    public static void error(Project project, String title, String content, NotificationAction action) {
        notify(project, GROUP_ID, title, content, NotificationType.ERROR, action);
    }

    /**
     * A warning that stays until the user closes it, with the given actions.
     */
    public static void warnNotHide(Project project, String title, String content, NotificationAction... actions) {
        Notification notification = NotificationGroupManager.getInstance().getNotificationGroup(STICKY_GROUP_ID)
            .createNotification(title, content, NotificationType.WARNING);
        // Null entries in the varargs are skipped, so callers can pass an optional action
        // directly.
        for (NotificationAction action : actions) {
            if (action != null) {
                notification.addAction(action);
            }
        }
        notification.notify(project);
    }

    /**
     * A warning that replaces the previous one shown this way, so repeated warnings don't pile up.
     */
    public static synchronized void myWarn(Project project, String title, String content, NotificationAction action) {
        // Expiring the previous warning first means at most one myWarn warning is live at a time
        // in the whole IDE, since the field is not kept per project.
        if (lastMyWarn != null) {
            lastMyWarn.expire();
        }
        lastMyWarn = notify(project, GROUP_ID, title, content, NotificationType.WARNING, action);
    }

    /**
     * A warning of code generation (completion), under its own title.
     */
    public static void warnWithCodeGeneration(Project project, String content) {
        warn(project, I18nBundle.message("code.generation.notification.title"), content, null);
    }

    public static void showNotificationList(Project project, String title, String content,
        List<NotificationAction> actions, NotificationType type) {
        Notification notification = NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
            .createNotification(title, content, type);
        // A null list shows the notification with no actions.
        if (actions != null) {
            actions.forEach(notification::addAction);
        }
        notification.notify(project);
    }

    /**
     * Information shown only while the user is not looking at the project's window (the IDE is in the background
     * or another project is in front).
     */
    public static void notifyByVisibleInfo(Project project, String title, String content,
        List<NotificationAction> actions) {
        // When the user is looking at this project's frame, nothing is shown at all.
        if (!isProjectFrameFocused(project)) {
            showNotificationList(project, title, content, actions, NotificationType.INFORMATION);
        }
    }

    /**
     * Like notifyByVisibleInfo, as a warning.
     */
    public static void notifyByVisibleWarn(Project project, String title, String content,
        List<NotificationAction> actions) {
        if (!isProjectFrameFocused(project)) {
            showNotificationList(project, title, content, actions, NotificationType.WARNING);
        }
    }

    /**
     * Whether the call of this agent tool waits for the user's approval.
     */
    public static boolean functionCallNeedNotification(String toolName) {
        // Sets made by Set.of throw on contains(null), hence the null check that returns false
        // instead.
        return toolName != null && APPROVAL_TOOLS.contains(toolName);
    }

    private static boolean isProjectFrameFocused(Project project) {
        IdeFrame frame = IdeFocusManager.findInstance().getLastFocusedFrame();
        // Counts as focused only when a window of the application is active and the last focused
        // IDE frame belongs to this project. With the IDE in the background, getActiveWindow is
        // null; with another project in front, the projects differ; a null project is never
        // focused, so the notification is shown.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null && frame != null
            && project != null && project.equals(frame.getProject());
    }

    private static Notification notify(Project project, String groupId, String title, String content,
        NotificationType type, NotificationAction action) {
        Notification notification = NotificationGroupManager.getInstance().getNotificationGroup(groupId)
            .createNotification(title, content, type);
        if (action != null) {
            notification.addAction(action);
        }
        notification.notify(project);
        // Returned so that myWarn can expire it later.
        return notification;
    }
}
