/* Stand-in for the IDE's history of opened files: the files open in the host's editors. */
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;

public class EditorHistoryManager {
    private final Project project;

    private EditorHistoryManager(Project project) {
        this.project = project;
    }

    public static EditorHistoryManager getInstance(Project project) {
        return new EditorHistoryManager(project);
    }

    /**
     * Gives only the files open now, unlike the IDE's history, which also keeps recently closed
     * files.
     */
    public VirtualFile[] getFiles() {
        return FileEditorManager.getInstance(project).getOpenFiles();
    }

    public List<VirtualFile> getFileList() {
        return Arrays.asList(FileEditorManager.getInstance(project).getOpenFiles());
    }
}
