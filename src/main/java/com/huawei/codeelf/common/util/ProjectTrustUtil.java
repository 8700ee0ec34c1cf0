/*
 * Wraps the platform's trusted-project check so that a null or disposed project counts as
 * untrusted and never reaches TrustedProjects.
 */
package com.huawei.codeelf.common.util;

import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * 判断当前项目是否受信的工具类
 *
 */
public class ProjectTrustUtil {
    private ProjectTrustUtil() {
    }

    /**
     * 校验项目是否为受信项目
     *
     * @param project 项目
     * @return 是否为受信项目
     */
    public static boolean isTrusted(@Nullable Project project) {
        if (ProjectUtils.isInvalidProject(project)) {
            return false;
        }

        return TrustedProjects.isTrusted(project);
    }

    /**
     * Exact negation of isTrusted, so a null or disposed project is always blocked.
     */
    public static boolean shouldBlock(@Nullable Project project) {
        return !isTrusted(project);
    }
}
