/* Stand-in for the IntelliJ Platform's OpenFileDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;

    private final VirtualFile file;

    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this.project = project;
        this.file = file;
        this.offset = offset;
    }

    /** At the logical line and column, both from 0 (the offset is read from the file's document). */
    public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
        // Resolved to an offset now; the platform keeps line and column, and its getOffset then
        // gives -1.
        this(project, file, offsetOf(file, logicalLine, logicalColumn));
    }

    private static int offsetOf(VirtualFile file, int line, int column) {
        com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null || line < 0 || line >= document.getLineCount()) {
            return -1;
        }
        return Math.min(document.getLineStartOffset(line) + Math.max(column, 0), document.getLineEndOffset(line));
    }

    /** Opens the file in an editor at the place. */
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1);
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getOffset() {
        return offset;
    }
}
