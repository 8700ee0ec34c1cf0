/*
 * Provides one static hook taking a project, request id, file path and accepted line count; it
 * returns at once without using them.
 */
package com.huawei.snap.code.util;

import com.intellij.openapi.project.Project;

/**
 * 代码规划打点上报工具类
 *
 */
public class ScheduledDotting {

    public static void handleScheduledDotting(Project project, String requestId, String filePath, int acceptLines) {
    }
}
