/* Part of the host stand-in: the IDE's file editor manager; keeps the open files, the last opened one is selected. */
package host;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HostFileEditorManager extends FileEditorManager {
    private final Project project;

    private final Map<VirtualFile, PsiAwareTextEditorImpl> open = new LinkedHashMap<>();

    private VirtualFile selected;

    public HostFileEditorManager(Project project) {
        this.project = project;
    }

    @Override
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        PsiAwareTextEditorImpl editor = open.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return new FileEditor[0];
            }
            editor = new PsiAwareTextEditorImpl(file, new HostEditor(project, file, document));
            open.put(file, editor);
            Host.print("editor", "opened " + file.getPath());
        }
        selected = file;
        return new FileEditor[] {editor};
    }

    @Override
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
        if (editors.length == 0) {
            return null;
        }
        Editor editor = ((PsiAwareTextEditorImpl) editors[0]).getEditor();
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        }
        return editor;
    }

    @Override
    public synchronized void closeFile(VirtualFile file) {
        open.remove(file);
        if (file.equals(selected)) {
            selected = open.isEmpty() ? null : open.keySet().iterator().next();
        }
    }

    @Override
    public synchronized FileEditor[] getEditors(VirtualFile file) {
        PsiAwareTextEditorImpl editor = open.get(file);
        return editor == null ? new FileEditor[0] : new FileEditor[] {editor};
    }

    @Override
    public synchronized Editor getSelectedTextEditor() {
        return selected == null ? null : open.get(selected).getEditor();
    }

    @Override
    public synchronized VirtualFile[] getOpenFiles() {
        return open.keySet().toArray(new VirtualFile[0]);
    }
}
