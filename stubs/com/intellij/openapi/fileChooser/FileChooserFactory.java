/* Stand-in for the IntelliJ Platform's FileChooserFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;
import java.util.List;

/**
 * Makes file choosers. The host's user answers a chooser like a dialog: "ok" picks the proposed file, "cancel" picks
 * nothing, any other answer is a path (relative to the proposed file's folder, or absolute).
 */
public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    public PathChooserDialog createPathChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
        return (toSelect, callback) -> {
            String answer = host.Dialogs.answer("choose", descriptor.getTitle());
            if ("cancel".equals(answer)) {
                return;
            }
            VirtualFile chosen = toSelect;
            if (!"ok".equals(answer)) {
                File file = new File(answer);
                if (!file.isAbsolute() && toSelect != null) {
                    file = new File(toSelect.isDirectory() ? toSelect.getPath() : toSelect.getParent().getPath(), answer);
                }
                chosen = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
            }
            if (chosen != null) {
                callback.consume(List.of(chosen));
            }
        };
    }
}
