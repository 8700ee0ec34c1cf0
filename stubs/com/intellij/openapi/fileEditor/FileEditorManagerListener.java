/* Stand-in for the IntelliJ Platform's FileEditorManagerListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

/** Told when editor tabs open and close (project message bus). */
public interface FileEditorManagerListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events",
        FileEditorManagerListener.class);

    default void fileOpened(FileEditorManager source, VirtualFile file) {
    }

    default void fileClosed(FileEditorManager source, VirtualFile file) {
    }

    default void selectionChanged(FileEditorManagerEvent event) {
    }

    /** Told before editor tabs open and close. */
    interface Before {
        default void beforeFileOpened(FileEditorManager source, VirtualFile file) {
        }

        default void beforeFileClosed(FileEditorManager source, VirtualFile file) {
        }
    }
}
