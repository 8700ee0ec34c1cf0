/*
 * Static entry points that take a message text for informational and error notifications.
 */
package com.huawei.toolkit.notification;

/**
 * 通用Notification类
 */
public class CommonNotification {
    public static void showInformationMessage(String content) {
    }

    public static void showErrorMessage(String content) {
    }
}
