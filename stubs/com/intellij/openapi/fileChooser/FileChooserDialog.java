/* Stand-in for the IntelliJ Platform's FileChooserDialog (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileChooserDialog {
    VirtualFile[] choose(Project project, VirtualFile... toSelect);
}
