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
}
