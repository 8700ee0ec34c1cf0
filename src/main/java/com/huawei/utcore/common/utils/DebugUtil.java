/*
 * Logs the exception and message through LogUtil on every call, and also passes the message to
 * CommonUtil.notificationError when the shared static debug flag is on and a project is given.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.project.Project;

public class DebugUtil {
    private static boolean isDebug = false;

    public static void debug(Exception e, String msg, Project project) {
        if (isDebug() && project != null) {
            CommonUtil.notificationError(msg, project);
        }
        LogUtil.error(msg, e);
    }

    public static void setDebug(boolean isDebug) {
        DebugUtil.isDebug = isDebug;
    }

    public static boolean isDebug() {
        return isDebug;
    }
}
