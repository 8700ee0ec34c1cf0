package com.huawei.toolkit.api;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import java.util.Locale;

/**
 * IDE的托管
 */
public interface ToolkitIdeManager {
    /**
     * 获取主语言环境
     *
     * @return 返回Locale
     */
    Locale getIdeLocale();

    /**
     * 获取组
     *
     * @param groupId   组ID
     * @param isLogShow 是否日志表述
     * @return 返回NotificationGroup
     */
    NotificationGroup getGroup(String groupId, NotificationDisplayType isLogShow);
}
