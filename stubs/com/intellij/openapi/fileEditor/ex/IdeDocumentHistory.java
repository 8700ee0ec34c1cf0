/* Stand-in for the IDE's history of edited files: the open files with unsaved changes. */
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class IdeDocumentHistory {
    private final Project project;

    private IdeDocumentHistory(Project project) {
        this.project = project;
    }

    public static IdeDocumentHistory getInstance(Project project) {
        // Makes a new object on each call, unlike the IntelliJ Platform, where this returns the
        // project's single service.
        return new IdeDocumentHistory(project);
    }

    public List<VirtualFile> getChangedFiles() {
        return Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles())
            .filter(file -> {
                com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getCachedDocument(file);
                return document != null && FileDocumentManager.getInstance().isDocumentUnsaved(document);
            })
            .collect(Collectors.toList());
    }
}
