/* Stand-in for the IntelliJ Platform's FileDocumentContentImpl (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

/** A diff side showing the document of a file. */
public class FileDocumentContentImpl extends UserDataHolderBase implements DocumentContent {
    private final Project project;

    private final Document document;

    private final VirtualFile file;

    private final FileType fileType;

    public FileDocumentContentImpl(Project project, Document document, VirtualFile file) {
        this(project, document, file, file == null ? null : file.getFileType());
    }

    public FileDocumentContentImpl(Project project, Document document, VirtualFile file, FileType fileType) {
        this.project = project;
        this.document = document;
        this.file = file;
        this.fileType = fileType;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    public VirtualFile getHighlightFile() {
        return file;
    }

    public FileType getContentType() {
        return fileType;
    }

    public Project getProject() {
        return project;
    }
}
