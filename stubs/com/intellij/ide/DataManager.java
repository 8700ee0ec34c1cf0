/* Stand-in for the IDE's data context lookup (the host has no focused window: a context from the focus is empty but for the host's Settings dialog while it is open; an editor's component gives the editor's data). */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;

import org.jetbrains.concurrency.Promise;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** The data of the component: within an editor's text component, the editor's (project, editor, caret, file). */
    public DataContext getDataContext(Component component) {
        Project project = host.Host.getProject();
        if (component != null && project != null) {
            for (FileEditor fileEditor : FileEditorManager.getInstance(project).getAllEditors()) {
                if (fileEditor instanceof TextEditor textEditor && textEditor.getEditor() instanceof EditorImpl editor
                    && SwingUtilities.isDescendingFrom(component, editor.getContentComponent())) {
                    return editor.getDataContext();
                }
            }
        }
        return dataId -> null;
    }

    public Promise<DataContext> getDataContextFromFocusAsync() {
        return Promise.resolved(dataId -> Settings.KEY.getName().equals(dataId) ? host.HostSettings.focused() : null);
    }
}
