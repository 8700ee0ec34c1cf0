/* Stand-in for the IntelliJ Platform's ManagingFS (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

/** The local roots the host knows: the base folders of its open projects. */
public class ManagingFS {
    private static final ManagingFS INSTANCE = new ManagingFS();

    public static ManagingFS getInstance() {
        return INSTANCE;
    }

    /**
     * Returns project base folders, unlike the IDE, which returns file system roots.
     */
    public VirtualFile[] getLocalRoots() {
        List<VirtualFile> roots = new ArrayList<>();
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            VirtualFile root = project.getBasePath() == null ? null
                : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
            if (root != null) {
                roots.add(root);
            }
        }
        return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }
}
