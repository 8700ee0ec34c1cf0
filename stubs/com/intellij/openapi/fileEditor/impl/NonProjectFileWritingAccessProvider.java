/* Stand-in for the IntelliJ Platform's NonProjectFileWritingAccessProvider (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public class NonProjectFileWritingAccessProvider {
    /** Files inside the project folder may be written (the core's local files say read-only: the disk decides); others only when writable and not in the project's way. */
    public static boolean isWriteAccessAllowed(VirtualFile file, Project project) {
        if (file == null || project == null || project.getBasePath() == null) {
            return false;
        }
        VirtualFile base = project.getBaseDir();
        return (file.isWritable() || file.isInLocalFileSystem() && java.nio.file.Files.isWritable(file.toNioPath())) && (base == null || VfsUtilCore.isAncestor(base, file, false) || !file.isInLocalFileSystem());
    }
}
