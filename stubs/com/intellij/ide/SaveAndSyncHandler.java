/*
 * Stand-in for the IDE's save-and-sync service (com.intellij.ide.SaveAndSyncHandler), missing from the core jar:
 * refreshOpenFiles re-reads the open files of the open projects from disk.
 */
package com.intellij.ide;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;

public class SaveAndSyncHandler {
    private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();

    public static SaveAndSyncHandler getInstance() {
        return INSTANCE;
    }

    public void refreshOpenFiles() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
                file.refresh(false, false);
            }
        }
    }
}
