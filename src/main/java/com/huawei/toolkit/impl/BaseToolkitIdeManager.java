/*
 * Singleton IDE API that forwards locale queries to I18nService and notification group creation to
 * NotificationGroupServer, keeping no state of its own.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.notification.NotificationGroupServer;
import com.huawei.toolkit.service.I18nService;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import java.util.Locale;

/**
 * IDE API的基础实现
 *
 */
public class BaseToolkitIdeManager implements ToolkitIdeManager {
    /**
     * Created eagerly, and the private constructor blocks other instances, so both platform API
     * classes return this same object.
     */
    private static final BaseToolkitIdeManager INSTANCE = new BaseToolkitIdeManager();

    private BaseToolkitIdeManager() {
    }

    public static BaseToolkitIdeManager getInstance() {
        return INSTANCE;
    }

    @Override
    public Locale getIdeLocale() {
        return I18nService.getInstance().getLocale();
    }

    @Override
    public NotificationGroup getGroup(String name, NotificationDisplayType notificationDisplayType) {
        return NotificationGroupServer.createGroup(name, notificationDisplayType);
    }
}
