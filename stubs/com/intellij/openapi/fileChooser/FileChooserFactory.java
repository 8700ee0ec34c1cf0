/* Stand-in for the IntelliJ Platform's FileChooserFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

/**
 * The host's file chooser: the script's next answer is the path chosen ("answer PATH", relative to the project
 * folder or absolute); "cancel", or a path the descriptor does not accept, chooses nothing.
 */
public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
        return (chooserProject, toSelect) -> {
            String answer = host.Dialogs.answer("file chooser", "Select File");
            if ("cancel".equals(answer) || "ok".equals(answer)) {
                return VirtualFile.EMPTY_ARRAY;
            }
            File file = new File(answer);
            if (!file.isAbsolute() && chooserProject != null && chooserProject.getBasePath() != null) {
                file = new File(chooserProject.getBasePath(), answer);
            }
            VirtualFile chosen = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
            return descriptor.isFileSelectable(chosen) ? new VirtualFile[] {chosen} : VirtualFile.EMPTY_ARRAY;
        };
    }
}
