/* Stand-in for the IntelliJ Platform's FileEditorManagerEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
    private final FileEditorManager manager;

    private final VirtualFile oldFile;

    private final VirtualFile newFile;

    public FileEditorManagerEvent(FileEditorManager manager, VirtualFile oldFile, VirtualFile newFile) {
        this.manager = manager;
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    public FileEditorManager getManager() {
        return manager;
    }

    public VirtualFile getOldFile() {
        return oldFile;
    }

    public VirtualFile getNewFile() {
        return newFile;
    }

    /** The selected editor of the new file, null when no file is selected. */
    public FileEditor getNewEditor() {
        // The file's first editor, not necessarily the one the platform's event reports as
        // selected.
        FileEditor[] editors = newFile == null ? new FileEditor[0] : manager.getEditors(newFile);
        return editors.length == 0 ? null : editors[0];
    }

    /** The editor of the file that was selected before (null when none is open). */
    public FileEditor getOldEditor() {
        FileEditor[] editors = oldFile == null ? new FileEditor[0] : manager.getEditors(oldFile);
        return editors.length == 0 ? null : editors[0];
    }
}
