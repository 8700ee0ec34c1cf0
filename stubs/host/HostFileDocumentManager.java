/*
 * Part of the host stand-in: the IDE's file document manager. The core's mock keeps documents in memory only; the IDE
 * writes a document's text to its file when it is saved, which this does (local files), and tells the VFS listeners
 * (VFS_CHANGES) that the file changed.
 */
package host;

import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

final class HostFileDocumentManager extends MockFileDocumentManagerImpl {
    HostFileDocumentManager() {
        super(null, DocumentImpl::new);
    }

    @Override
    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        if (file == null || !file.isInLocalFileSystem()) {
            return;
        }
        try {
            Files.writeString(file.toNioPath(), document.getText(), file.getCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.refresh(false, false);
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

    @Override
    public void saveDocumentAsIs(Document document) {
        saveDocument(document);
    }
}
