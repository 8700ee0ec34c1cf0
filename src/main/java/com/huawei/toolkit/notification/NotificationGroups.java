/*
 * Holds three shared notification groups as static fields: a plain balloon group, a sticky group
 * and an uninstall group. init fills them by looking each one up by an id built from the platform
 * title plus a suffix. Until init runs, all three fields are null.
 */
package com.huawei.toolkit.notification;

import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Notification分类
 */
public class NotificationGroups {
    public static NotificationGroup NORMAL_NOTIFICATION_GROUP;
    public static NotificationGroup STICKY_NOTIFICATION_GROUP;
    public static NotificationGroup UNINSTALL_NOTIFICATION_GROUP;

    /**
     * 初始化分类
     */
    public static void init() {
        // ObjectUtils.isNotEmpty is true for any non-null group object, so once the normal group
        // is set, later init calls return without looking anything up again.
        if (ObjectUtils.isNotEmpty(NORMAL_NOTIFICATION_GROUP)) {
            return;
        }

        // 出现一会就消失
        NORMAL_NOTIFICATION_GROUP = NotificationGroupServer.createGroup(CommonConstants.TOOLKIT_PLATFORM_TITLE, NotificationDisplayType.BALLOON);

        // 一直显示在提示框内，直到用户手动关闭
        STICKY_NOTIFICATION_GROUP =
            NotificationGroupServer.createGroup(CommonConstants.TOOLKIT_PLATFORM_TITLE + " Sticky", NotificationDisplayType.STICKY_BALLOON);

        UNINSTALL_NOTIFICATION_GROUP = NotificationGroupServer.createGroup(CommonConstants.TOOLKIT_PLATFORM_TITLE + " Uninstall", NotificationDisplayType.BALLOON);
    }
}
