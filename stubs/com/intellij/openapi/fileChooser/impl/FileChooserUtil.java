/* Stand-in for the IntelliJ Platform's FileChooserUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** The host keeps no chooser history: the project folder stands for the last opened file. */
public final class FileChooserUtil {
    private FileChooserUtil() {
    }

    public static VirtualFile getLastOpenedFile(Project project) {
        return project == null || project.getBasePath() == null ? null
            : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    }
}
