/* Stand-in for the IntelliJ Platform's ModuleUtilCore (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public class ModuleUtilCore {
    /** The host's project content is its folder (no libraries in it). */
    public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
        if (project == null || file == null || isLibraryElement || project.getBasePath() == null) {
            return false;
        }
        VirtualFile base = file.getFileSystem().findFileByPath(project.getBasePath());
        return base != null && VfsUtilCore.isAncestor(base, file, false);
    }
}
