/* Stand-in for the IntelliJ Platform's FileEditorManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** The host registers the implementation as a project service. */
public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract void closeFile(VirtualFile file);

    public abstract FileEditor[] getEditors(VirtualFile file);

    public abstract Editor getSelectedTextEditor();

    public abstract VirtualFile[] getOpenFiles();

    public abstract VirtualFile[] getSelectedFiles();

    public abstract Project getProject();

    /** The editor of the file in front. */
    public FileEditor getSelectedEditor() {
        // Found through the selected text editor, so a non-text editor in front gives null here,
        // unlike the platform.
        Editor editor = getSelectedTextEditor();
        VirtualFile file = editor == null ? null
            : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.getDocument());
        FileEditor[] editors = file == null ? new FileEditor[0] : getEditors(file);
        return editors.length == 0 ? null : editors[0];
    }

    /** The editors of all open files. */
    public FileEditor[] getAllEditors() {
        java.util.List<FileEditor> all = new java.util.ArrayList<>();
        for (VirtualFile file : getOpenFiles()) {
            all.addAll(java.util.Arrays.asList(getEditors(file)));
        }
        return all.toArray(new FileEditor[0]);
    }
}
