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
    /**
     * A plain singleton here; the platform gets the factory as an application service.
     */
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A save dialog answered like a chooser: "ok" saves under the proposed name (in the given folder, else the
     * project's), "cancel" saves nothing, any other answer is the path to save to.
     */
    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return new FileSaverDialog() {
            @Override
            public com.intellij.openapi.vfs.VirtualFileWrapper save(java.nio.file.Path baseDir, String filename) {
                String answer = host.Dialogs.answer("save", descriptor.getTitle());
                if ("cancel".equals(answer)) {
                    return null;
                }
                File folder = baseDir != null ? baseDir.toFile()
                    : new File(project != null && project.getBasePath() != null ? project.getBasePath() : ".");
                File file = "ok".equals(answer) ? new File(folder, filename) : new File(answer);
                String[] extensions = descriptor.getFileExtensions(); // as the IDE's dialog, a name without one gets the first
                String name = file.getName();
                if (extensions != null && extensions.length > 0 && java.util.Arrays.stream(extensions)
                    .noneMatch(extension -> name.endsWith("." + extension))) {
                    file = new File(file.getPath() + "." + extensions[0]);
                }
                if (!file.isAbsolute()) {
                    file = new File(folder, file.getPath());
                }
                return new com.intellij.openapi.vfs.VirtualFileWrapper(file);
            }

            @Override
            public com.intellij.openapi.vfs.VirtualFileWrapper save(String filename) {
                return save(null, filename);
            }
        };
    }

    /**
     * Unlike the platform's chooser, the picked path is not checked against the descriptor, and
     * the parent component is ignored.
     */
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

    /** The same answers; the file must be one the descriptor accepts, else nothing is chosen. */
    public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
        return (chooserProject, toSelect) -> {
            String answer = host.Dialogs.answer("choose", descriptor.getTitle());
            VirtualFile proposed = toSelect.length > 0 ? toSelect[0] : null;
            if ("cancel".equals(answer) || "ok".equals(answer) && proposed == null) {
                return VirtualFile.EMPTY_ARRAY;
            }
            VirtualFile chosen = proposed;
            if (!"ok".equals(answer)) {
                File file = new File(answer);
                if (!file.isAbsolute() && proposed != null) {
                    file = new File(proposed.isDirectory() ? proposed.getPath() : proposed.getParent().getPath(), answer);
                }
                chosen = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
            }
            return descriptor.isFileSelectable(chosen) ? new VirtualFile[] {chosen} : VirtualFile.EMPTY_ARRAY;
        };
    }
}
