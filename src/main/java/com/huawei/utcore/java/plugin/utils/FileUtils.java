/*
 * Passes the test code, target file name and project straight to the shared
 * FileUtil.writeWithConfirm and returns its Optional result unchanged.
 */
package com.huawei.utcore.java.plugin.utils;

import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.openapi.project.Project;

import java.util.Optional;

public class FileUtils {
    public static Optional<String> writeWithConfirm(String testCode, String testCaseFileName, Project project) {
        return FileUtil.writeWithConfirm(testCode, testCaseFileName, project);
    }
}
