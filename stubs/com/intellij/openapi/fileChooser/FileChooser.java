/* Stand-in for the IntelliJ Platform's FileChooser (not in the kotlin-compiler jar): only the members the plug-in calls; the choosing is FileChooserFactory's. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Shows a file chooser and returns what the user picked. */
public final class FileChooser {
    private FileChooser() {
    }

    public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        FileChooserDialog dialog = FileChooserFactory.getInstance().createFileChooser(descriptor, project, null);
        return toSelect == null ? dialog.choose(project) : dialog.choose(project, toSelect);
    }

    /** The first chosen file, or null when the user picked nothing. */
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        VirtualFile[] files = chooseFiles(descriptor, project, toSelect);
        return files.length > 0 ? files[0] : null;
    }
}
