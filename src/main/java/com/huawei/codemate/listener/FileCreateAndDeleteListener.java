/*
 * Forwards virtual file system create, delete and move events for one project to that project's
 * local code search service, so its file set follows changes on disk. Each handler looks the
 * service up again on every event and does nothing when none is registered yet.
 */
package com.huawei.codemate.listener;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;

import org.jetbrains.annotations.NotNull;

public class FileCreateAndDeleteListener implements VirtualFileListener {
    private Project project;

    FileCreateAndDeleteListener(Project project) {
        this.project = project;
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
        VirtualFile file = event.getFile();
        LocalCodeSearchServiceV2 instance = LocalCodeSearchServiceV2.getInstance(project);
        if (instance != null) {
            instance.createFile(file);
        }
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
        VirtualFile file = event.getFile();
        LocalCodeSearchServiceV2 instance = LocalCodeSearchServiceV2.getInstance(project);
        if (instance != null) {
            instance.deleteFile(file);
        }
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
        VirtualFile file = event.getFile();
        String oldParent = event.getOldParent().getPath();
        // Rebuilds the path the file had before the move from the old parent's path plus the
        // unchanged name, e.g. parent "/src/a" and name "X.java" give "/src/a/X.java"; the service
        // receives both the moved file and this old path.
        String oldFile = oldParent + "/" + file.getName();
        LocalCodeSearchServiceV2 instance = LocalCodeSearchServiceV2.getInstance(project);
        if (instance != null) {
            instance.changeFile(file, oldFile);
        }
    }
}
