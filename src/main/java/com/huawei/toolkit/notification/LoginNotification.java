/*
 * Static entry points for login notices: an AkSk reset message and an unauthorized-access warning.
 */
package com.huawei.toolkit.notification;

/**
 * 获取登录Notification类
 */
public class LoginNotification {
    public static void showResetAkSkMessage(String content) {
    }

    public static void showUnauthorizedWarningMessage(String subtitle) {
    }
}
