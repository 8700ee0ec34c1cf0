/*
 * Turns IDE file handles and path strings into forms the rest of the agent uses. It can make a
 * plain path into a VFS URL, or pull a system-independent canonical path from an action event, a
 * PSI element or a virtual file. It can also map a main source path to the conventional test path,
 * resolve a relative path against the project base, and check whether a test file exists for the
 * class at a path. The event and PSI entry points both end in getPathByVirtualFile, and a missing
 * file is logged and yields an empty string.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.io.File;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Java Path Utility Class
 */
public class PathUtil {
    /**
     * Build VFS path
     *
     * @param path Original path
     * @return Target path
     */
    public static String buildVfsPath(String path) {
        // A null, empty or whitespace-only path is logged and handed back as is, so a null input
        // gives a null result.
        if (StringUtils.isBlank(path)) {
            LogUtil.error("buildVfsPath::path is blank");
            return path;
        }
        // Paths that already carry the file or jar scheme are returned untouched, so the scheme is
        // never added twice.
        if (path.startsWith("file://") || path.startsWith("jar://")) {
            return path;
        }
        return VfsUtil.pathToUrl(path);
    }

    /**
     * Get local file path
     *
     * @param e Event
     * @return Local file path
     */
    public static String getPathByEvent(@NotNull AnActionEvent e) {
        VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            LogUtil.error("getPathByEvent::virtualFile is null");
            return "";
        }
        return getPathByVirtualFile(virtualFile);
    }

    /**
     * Get local file path
     *
     * @param psiElement Element
     * @return Local file path
     */
    public static String getPathByPsiElement(@NotNull PsiElement psiElement) {
        // PSI must be read under a read lock, so the containing file is fetched inside ReadAction
        // and this works from any thread.
        VirtualFile virtualFile = ReadAction.compute(() -> psiElement.getContainingFile().getVirtualFile());
        if (virtualFile == null) {
            LogUtil.error("getPathByEvent::virtualFile is null");
            return "";
        }
        return getPathByVirtualFile(virtualFile);
    }

    /**
     * Get local file path
     *
     * @param virtualFile Virtual file
     * @return Local file path
     */
    public static String getPathByVirtualFile(VirtualFile virtualFile) {
        if (virtualFile == null) {
            LogUtil.error("getPathByVirtualFile::virtualFile is null");
            return "";
        }
        // Backslashes in the canonical path become forward slashes, so callers see the same
        // separator on every OS.
        return com.intellij.util.PathUtil.toSystemIndependentName(virtualFile.getCanonicalPath());
    }

    /**
     * Replace path to Test
     *
     * @param filePath File path
     * @return Replaced path
     */
    public static String replacePath(String filePath) {
        // Every "/main/" and ".java" is replaced, so "/p/src/main/java/a/Foo.java" becomes
        // "/p/src/test/java/a/FooTest.java".
        String utPath = filePath.replace("/main/", "/test/");
        return utPath.replace(".java", "Test.java");
    }

    public static String getAbsolutePath(Project project, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return filePath;
        }

        // 如果已经是绝对路径，直接返回
        if (java.nio.file.Paths.get(filePath).isAbsolute()) {
            return filePath;
        }

        // 获取项目的 base directory
        String baseDirPath = project.getBasePath();
        // With no base path, a relative path is returned unchanged rather than resolved.
        if (baseDirPath == null) {
            return filePath;
        }

        // 拼接为绝对路径
        java.nio.file.Path absolutePath = java.nio.file.Paths.get(baseDirPath).resolve(filePath).normalize();
        // For base "/home/p" and "src/../pom.xml", normalize gives "/home/p/pom.xml", and Windows
        // separators are turned into forward slashes.
        return absolutePath.toString().replace("\\", "/");
    }

    /**
     * True only when a class resolves from the path and FileUtil yields a test file that exists on
     * disk.
     */
    public static boolean isUtExists(String filePath, Project project) {
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        if (psiClass == null) {
            return false;
        }
        Optional<File> testFileOptional = FileUtil.getTestFile(psiClass);
        return testFileOptional.isPresent() && testFileOptional.get().exists();
    }
}
