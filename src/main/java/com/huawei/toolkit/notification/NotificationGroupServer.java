/*
 * Resolves a notification group through the IntelliJ NotificationGroupManager by its group id. The
 * lookup finds a group by the id it was registered under.
 */
package com.huawei.toolkit.notification;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;

/**
 * 获取通知分类服务类
 */
public class NotificationGroupServer {
    /**
     * 获取Notification的分类
     * @param key 分类id
     * @param type 分类显示类型
     * @return NotificationGroup
     */
    public static NotificationGroup createGroup(String key, NotificationDisplayType type) {
        return NotificationGroupManager.getInstance().getNotificationGroup(key);
    }
}
