/* Part of the host stand-in: the IDE's file editor manager; keeps the open files, the last opened one is selected. */
package host;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens each file once, either in the editor of the first fileEditorProvider that accepts it or in
 * a text editor over its document, and publishes opened, closed and selection events on the
 * project's bus. Only one file counts as selected.
 */
public final class HostFileEditorManager extends FileEditorManager {
    private final Project project;

    private final Map<VirtualFile, PsiAwareTextEditorImpl> open = new LinkedHashMap<>();

    private final Map<VirtualFile, FileEditor> provided = new LinkedHashMap<>();

    private VirtualFile selected;

    public HostFileEditorManager(Project project) {
        this.project = project;
    }

    /**
     * Gives only the provided editor or the text editor, whereas the IDE can give one editor per
     * accepting provider.
     */
    @Override
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        FileEditor other = provided.get(file);
        if (other == null && !open.containsKey(file)) {
            other = HostExtensions.providedEditor(project, file);
            if (other != null) {
                provided.put(file, other);
                Host.print("editor", "opened " + file.getName() + " in " + other.getClass().getSimpleName());
            }
        }
        if (other != null) {
            selected = file;
            return new FileEditor[] {other};
        }
        PsiAwareTextEditorImpl editor = open.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return new FileEditor[0];
            }
            editor = new PsiAwareTextEditorImpl(file, new HostEditor(project, file, document));
            open.put(file, editor);
            Host.print("editor", "opened " + file.getPath());
            HostExtensions.editorCreated(editor.getEditor());
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
        }
        VirtualFile old = selected;
        selected = file;
        if (!file.equals(old)) {
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                .selectionChanged(new FileEditorManagerEvent(this, old, file));
        }
        return new FileEditor[] {editor};
    }

    @Override
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
        if (editors.length == 0) {
            return null;
        }
        Editor editor = ((PsiAwareTextEditorImpl) editors[0]).getEditor();
        // Only an offset moves the caret here, whereas the IDE also navigates to a descriptor
        // given by line and column.
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        }
        return editor;
    }

    @Override
    public synchronized void closeFile(VirtualFile file) {
        boolean wasOpen = open.remove(file) != null;
        FileEditor other = provided.remove(file);
        if (other != null) {
            other.dispose();
        }
        if (file.equals(selected)) {
            selected = open.isEmpty() ? (provided.isEmpty() ? null : provided.keySet().iterator().next())
                : open.keySet().iterator().next();
        }
        if (wasOpen || other != null) {
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
        }
    }

    @Override
    public synchronized FileEditor[] getEditors(VirtualFile file) {
        FileEditor editor = open.containsKey(file) ? open.get(file) : provided.get(file);
        return editor == null ? new FileEditor[0] : new FileEditor[] {editor};
    }

    @Override
    public synchronized Editor getSelectedTextEditor() {
        return selected == null || !open.containsKey(selected) ? null : open.get(selected).getEditor();
    }

    @Override
    public synchronized VirtualFile[] getSelectedFiles() {
        return selected == null ? new VirtualFile[0] : new VirtualFile[] {selected};
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public synchronized VirtualFile[] getOpenFiles() {
        java.util.Set<VirtualFile> files = new java.util.LinkedHashSet<>(open.keySet());
        files.addAll(provided.keySet());
        return files.toArray(new VirtualFile[0]);
    }
}
