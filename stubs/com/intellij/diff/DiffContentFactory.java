/* Stand-in for the IntelliJ Platform's DiffContentFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.FileDocumentContentImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Makes the sides of a diff from text, files and documents. */
public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    /** A side with nothing in it (a file that does not exist on that side). */
    public DocumentContent createEmpty() {
        return create("");
    }

    public DocumentContent create(String text) {
        return create(null, text);
    }

    public DocumentContent create(Project project, String text) {
        return new FileDocumentContentImpl(project, new DocumentImpl(text), null);
    }

    public DiffContent create(Project project, VirtualFile file) {
        Document document = FileDocumentManager.getInstance().getDocument(file);
        return new FileDocumentContentImpl(project, document, file);
    }

    public DocumentContent create(Project project, Document document, FileType fileType) {
        return new FileDocumentContentImpl(project, document, FileDocumentManager.getInstance().getFile(document),
            fileType);
    }
}
