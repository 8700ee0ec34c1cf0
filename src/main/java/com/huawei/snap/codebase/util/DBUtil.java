package com.huawei.snap.codebase.util;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * 文件名称：com.huawei.snap.codebase.util.DBUtil
 * 功能描述：数据库工具类
 */
public class DBUtil {
    /**
     * Generate database directory path based on OS and project information
     *
     * Logic:
     * 1. Use D drive if present, otherwise E drive, otherwise user home
     * 2. Additional path details: .codebase/{projectName}_{ideInfo}_{hashedProjectPath}
     */
    public static String getDbDir(Project project) {
        boolean hasDriveD = false;
        boolean hasDriveE = false;

        // Get all root directories in the file system
        Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();
        // Root names are compared as Windows drive roots; on systems without such roots both flags
        // stay false and the user home directory is used.
        for (Path path : rootDirs) {
            if (path.toString().equalsIgnoreCase("D:\\")) {
                hasDriveD = true;
            }
            if (path.toString().equalsIgnoreCase("E:\\")) {
                hasDriveE = true;
            }
        }

        // Determine base path
        String basePath = "";
        // D is preferred over E even when both exist, so the same machine always resolves to the
        // same base drive.
        if (hasDriveD) {
            basePath = "D:";
        } else if (hasDriveE) {
            basePath = "E:";
        } else {
            basePath = System.getProperties().getProperty("user.home");
        }

        // Construct final path: basePath/.codebase/projectName_ideInfo_hashedPath
        return basePath + File.separator + ".codebase" + File.separator + project.getName() + "_" + getIdeInfo() + "_" + HashUtil.SHA256(project.getBasePath());
    }

    /**
     * Get IDE information (name and version) formatted for path
     *
     * @return Formatted IDE information string
     */
    private static String getIdeInfo() {
        // The platform core used here has no ApplicationInfo.getInstance(): the IDE (the host) names itself
        // Clean IDE name and version to be path-safe
        String name = System.getProperty("idea.version.name", "IntelliJ IDEA");

        String version = System.getProperty("idea.full.version", "");
        // Spaces and dots become underscores, for example "IntelliJ IDEA" and "2023.1" give
        // "IntelliJ_IDEA_2023_1".
        return (name + "_" + version)
            .replaceAll("[ .]", "_");
    }
}
