/* Stand-in for the IntelliJ Platform's EditorFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

    /** Listeners of all editors; the host's editors tell it their selection changes. */
    private final EditorEventMulticaster eventMulticaster = new EditorEventMulticaster() {
        @Override
        public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
            selectionListeners.add(listener);
            Disposer.register(parentDisposable, () -> removeSelectionListener(listener));
        }

        @Override
        public void removeSelectionListener(SelectionListener listener) {
            selectionListeners.remove(listener);
        }
    };

    /** A host editor's selection changed: told to the selection listeners of all editors. */
    public void selectionChanged(com.intellij.openapi.editor.event.SelectionEvent event) {
        selectionListeners.forEach(listener -> listener.selectionChanged(event));
    }

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public EditorEventMulticaster getEventMulticaster() {
        return eventMulticaster;
    }

    public Document createDocument(CharSequence text) {
        return new DocumentImpl(text);
    }

    /** The open text editors on the document, in the open projects. */
    public Editor[] getEditors(Document document) {
        // Only editors of open files count; IntelliJ also returns editors it created elsewhere,
        // such as in consoles or dialogs.
        List<Editor> editors = new ArrayList<>();
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            FileEditorManager manager = FileEditorManager.getInstance(project);
            for (VirtualFile file : manager.getOpenFiles()) {
                for (FileEditor fileEditor : manager.getEditors(file)) {
                    if (fileEditor instanceof TextEditor text && text.getEditor().getDocument() == document) {
                        editors.add(text.getEditor());
                    }
                }
            }
        }
        return editors.toArray(new Editor[0]);
    }
}
