/*
 * Part of the host stand-in: the IDE's file document manager. The core's mock keeps documents in memory only; the IDE
 * writes a document's text to its file when it is saved, which this does (local files), and tells the VFS listeners
 * (VFS_CHANGES) that the file changed. As in the IDE, a file has one document while it has unsaved changes: the host's
 * local files are new objects at each lookup (the mock keeps a document per object), so another lookup of an edited
 * file's path gets its edited document, not the file's text again. The project's PSI document manager hears each local
 * file's document from its first lookup on (the IDE's editor factory hands it every document's changes), so a commit
 * of a changed document reparses its file.
 */
package host;

import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.impl.PsiDocumentManagerBase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HostFileDocumentManager extends MockFileDocumentManagerImpl {
    private static final Key<Boolean> WATCHED = Key.create("host.document.watched");

    /** Set on a document the PSI document manager hears. */
    static final Key<Boolean> PSI_HEARS = Key.create("host.document.psi");

    /** The documents with unsaved changes by their file's path. */
    private final Map<String, Document> unsaved = new ConcurrentHashMap<>();

    HostFileDocumentManager() {
        super(null, DocumentImpl::new);
    }

    @Override
    public Document getDocument(VirtualFile file) {
        Document edited = unsaved.get(file.getPath());
        if (edited != null) {
            return edited;
        }
        Document document = super.getDocument(file);
        if (document != null && file.isInLocalFileSystem() && document.getUserData(WATCHED) == null) {
            document.putUserData(WATCHED, true);
            document.addDocumentListener(new DocumentListener() {
                @Override
                public void documentChanged(DocumentEvent event) {
                    unsaved.put(file.getPath(), event.getDocument());
                }
            });
            if (Host.getProject() != null) { // the IDE's PSI document manager hears every document: a commit reparses
                PsiDocumentManagerBase psi = (PsiDocumentManagerBase) PsiDocumentManager.getInstance(Host.getProject());
                document.addDocumentListener(psi);
                // and collects the changes since the last commit, which give the range a commit reparses
                document.addDocumentListener(psi.new PriorityEventCollector());
                document.putUserData(PSI_HEARS, true);
            }
        }
        return document;
    }

    @Override
    public Document getCachedDocument(VirtualFile file) {
        Document edited = unsaved.get(file.getPath());
        return edited != null ? edited : super.getCachedDocument(file);
    }

    @Override
    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        // A file outside the local file system is not written and keeps its unsaved changes,
        // whereas the IDE saves it through the file's own system.
        if (file == null || !file.isInLocalFileSystem()) {
            return;
        }
        try {
            Files.writeString(file.toNioPath(), document.getText(), file.getCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        unsaved.remove(file.getPath());
        VFileEvent changed = new VFileEvent(this) {
            @Override
            public VirtualFile getFile() {
                return file;
            }

            @Override
            public VirtualFileSystem getFileSystem() {
                return file.getFileSystem();
            }
        };
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES)
            .after(List.of(changed));
        // The IDE hands VFS events on to the projects' buses too; the mock project's bus is no child of the app's.
        Host.getProject().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(changed));
    }

    /** Whether the document has changes its file has not (the core's mock says no document has). */
    @Override
    public boolean isDocumentUnsaved(Document document) {
        return unsaved.containsValue(document);
    }

    /** The file is deleted: its document goes with it, so a new file of that name gets its own (IDE: file deleted). */
    void fileDeleted(VirtualFile file) {
        unsaved.remove(file.getPath());
    }

    @Override
    public void saveDocumentAsIs(Document document) {
        saveDocument(document);
    }
}
