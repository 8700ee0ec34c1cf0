/* Stand-in for the IntelliJ Platform's SaveAndSyncHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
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

    /** Reloads the open files of the open projects from disk. */
    public void refreshOpenFiles() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
                file.refresh(false, false);
            }
        }
    }
}
