/*
 * Stand-in for the IDE's ProjectUtil: the project folder from the project's base path.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
    private ProjectUtil() {
    }

    public static VirtualFile guessProjectDir(Project project) {
        String basePath = project == null ? null : project.getBasePath();
        return basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    }
}
