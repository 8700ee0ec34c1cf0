/* Stand-in for the IntelliJ Platform's FileEditor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/** An editor tab; the members a plain text editor needs no special form of have their usual defaults. */
public interface FileEditor extends UserDataHolder, Disposable {
    default VirtualFile getFile() {
        return null;
    }

    /**
     * Null here; the platform requires every editor to supply its own component.
     */
    default JComponent getComponent() {
        return null;
    }

    default JComponent getPreferredFocusedComponent() {
        return getComponent();
    }

    default String getName() {
        return getFile() == null ? "" : getFile().getName();
    }

    default FileEditorState getState(FileEditorStateLevel level) {
        return FileEditorState.INSTANCE;
    }

    default void setState(FileEditorState state) {
    }

    default boolean isModified() {
        return false;
    }

    default boolean isValid() {
        return true;
    }

    default void selectNotify() {
    }

    default void deselectNotify() {
    }

    default void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    default void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    default void dispose() {
    }
}
