package com.huawei.toolkit.notification;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;

/**
 * 获取Notification服务类
 */
public class NotificationServer {
    /**
     * 创建通知
     * @param group 通知分类
     * @param title 通知标题
     * @param content 通知内容
     * @param type 通知类型 ({@link NotificationType})
     * @return Notification
     */
    public static Notification createNotification(NotificationGroup group,
                                                  String title,
                                                  String content,
                                                  NotificationType type) {
        // The title is set after creation on the returned notification; a null group throws here.
        return group.createNotification(content, type).setTitle(title);
    }
}
