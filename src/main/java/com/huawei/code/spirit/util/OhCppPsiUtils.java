/*
 * Decides whether a file belongs to the project open in the IDE. The file path must contain the
 * project base path. Files outside oh_modules then pass. Files under oh_modules pass only when
 * they are symlinks whose canonical target also lies under the base path.
 */
package com.huawei.code.spirit.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OhCppPsiUtils {
    private static final Logger log = LoggerFactory.getLogger(OhCppPsiUtils.class);

    private static final String OH_MODULE_NAME = "oh_modules";

    private static boolean isUnderLibraryModules(String fileUri) {
        return fileUri.contains(OH_MODULE_NAME);
    }

    private static boolean isUnderSymlink(@NotNull VirtualFile file) {
        return file.is(VFileProperty.SYMLINK);
    }

    /**
     * 检查当前模块是否在该IDE打开的项目下.
     *
     * @param project  IDE打开的项目
     * @param currentFile  文件VirtualFile对象
     * @return true: 该文件在该IDE打开的项目文件夹下
     */
    public static boolean isProjectSelfContainedModule(@NotNull Project project, @NotNull VirtualFile currentFile) {
        try {
            String basePath = project.getBasePath();
            String fileUri = currentFile.getPath();
            // A substring test, so the base path may appear anywhere in the file path.
            if (basePath == null || !fileUri.contains(basePath)) {
                // 文件不归属当前打开项目
                return false;
            }
            if (!isUnderLibraryModules(fileUri)) {
                // 不在oh_modules下
                return true;
            }

            if (!isUnderSymlink(currentFile)) {
                return false;
            }
            final VirtualFile targetFile = currentFile.getCanonicalFile();
            // 软链的真实路径需要在当前IDE打开的项目下
            return targetFile != null && targetFile.getPath().contains(basePath);
        } catch (Exception e) {
            // Any exception is logged and counted as not belonging to the project.
            log.info("Module: isProjectSelfContainedModule Error: " + e);
            return false;
        }
    }
}
