/*
 * Part of the host stand-in: the IDE's file document manager. The core's mock keeps documents in memory only; the IDE
 * writes a document's text to its file when it is saved, which this does (local files).
 */
package host;

import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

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
    }

    @Override
    public void saveDocumentAsIs(Document document) {
        saveDocument(document);
    }
}
