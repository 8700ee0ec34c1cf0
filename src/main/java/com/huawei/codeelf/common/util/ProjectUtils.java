/*
 * Helpers for finding a usable project and the directory a file should be resolved against.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

public class ProjectUtils {

    public static boolean isInvalidProject(Project project) {
        return project == null || project.isDisposed();
    }

    /**
     * 获取当前project
     *
     * @return Project project
     */
    public static Project getCurrentProject() {
        // Prefers the project of the last focused IDE frame. It falls back to ProjectManager's
        // default project when there is no such frame or the frame has no project.
        IdeFrame frame = IdeFocusManager.findInstance().getLastFocusedFrame();
        if (frame == null) {
            return ProjectManager.getInstance().getDefaultProject();
        }

        Project project = frame.getProject();

        return project != null ? project : ProjectManager.getInstance().getDefaultProject();
    }

    public static VirtualFile getBaseDirByFile(Project project, VirtualFile file) {
        VirtualFile projectBaseDir = project.getBaseDir();
        // Checked first with a plain substring test on the path text. Any file whose path contains
        // the base directory's path gets the project base directory without the module scan.
        if (file.getPath().contains(projectBaseDir.getPath())) {
            return projectBaseDir;
        }

        // Otherwise the first module content root that is the file itself or one of its ancestors
        // wins (non-strict ancestry). With no match, the project base directory is returned
        // anyway.
        for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile baseDir : ModuleRootManager.getInstance(module).getContentRoots()) {
                if (VfsUtilCore.isAncestor(baseDir, file, false)) {
                    return baseDir;
                }
            }
        }
        return projectBaseDir;
    }
}
