/* Stand-in for the IntelliJ Platform's EditorHistoryManager (not in the kotlin-compiler jar): the files opened in the host's editors. */
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class EditorHistoryManager {
    private final Project project;

    private EditorHistoryManager(Project project) {
        this.project = project;
    }

    public static EditorHistoryManager getInstance(Project project) {
        return new EditorHistoryManager(project);
    }

    public VirtualFile[] getFiles() {
        return FileEditorManager.getInstance(project).getOpenFiles();
    }
}
