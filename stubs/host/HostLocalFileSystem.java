/*
 * Part of the host stand-in: the IDE's local file system. Its files can be written, as the IDE's can (the core's local
 * files say they are read-only, so an edit of a project file's PSI fails), and files can be created in its folders and
 * deleted (a folder with all it holds, as the IDE's delete does; a deleted file's PSI and document go with it);
 * lookups, parents and children read the disk, a folder's children each time they are read. A refresh of a file whose
 * text on disk is no longer its cached PSI's drops that PSI and its document, as the IDE's VFS listeners do on a change
 * of content.
 */
package host;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.util.io.NioFiles;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.file.impl.FileManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

final class HostLocalFileSystem extends CoreLocalFileSystem {
    @Override
    public VirtualFile findFileByNioFile(Path file) {
        return Files.exists(file) ? new WritableFile(this, file) : null;
    }

    /** A new empty file in the folder (PSI adding a file to a directory). */
    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile parent, String name) throws IOException {
        return new WritableFile(this, Files.createFile(getNioPath(parent).resolve(name)));
    }

    @Override
    protected void deleteFile(Object requestor, VirtualFile file) throws IOException {
        try (Stream<Path> paths = Files.walk(getNioPath(file))) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
        // as the IDE's VFS listeners do on a deletion: the file's PSI and document go (a new file of its name is read)
        if (Host.getProject() != null) {
            ((PsiManagerEx) PsiManager.getInstance(Host.getProject())).getFileManager().setViewProvider(file, null);
        }
        if (FileDocumentManager.getInstance() instanceof HostFileDocumentManager) {
            ((HostFileDocumentManager) FileDocumentManager.getInstance()).fileDeleted(file);
        }
    }

    /**
     * The file was refreshed: when its text on disk is not its cached PSI's, the PSI (with the document it was read
     * from) goes, so the next lookup parses the new text. A document with unsaved changes stays, as the IDE keeps them.
     */
    private void refreshed(VirtualFile file) {
        if (Host.getProject() == null || file.isDirectory()) {
            return;
        }
        FileManager files = ((PsiManagerEx) PsiManager.getInstance(Host.getProject())).getFileManager();
        PsiFile cached = files.getCachedPsiFile(file);
        Document document = FileDocumentManager.getInstance().getCachedDocument(file);
        if (cached == null || document != null && FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
            return;
        }
        if (!StringUtil.equals(cached.getText(), LoadTextUtil.loadText(file))) {
            files.setViewProvider(file, null);
        }
    }

    private static final class WritableFile extends CoreLocalVirtualFile {
        private final HostLocalFileSystem fs;

        WritableFile(HostLocalFileSystem fs, Path file) {
            super(fs, file);
            this.fs = fs;
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public VirtualFile getParent() {
            Path parent = getFile().getParent();
            return parent == null ? null : fs.findFileByNioFile(parent);
        }

        /** What the folder holds on disk now (the core's keeps the list it read first), as the IDE lists a new file. */
        @Override
        public VirtualFile[] getChildren() {
            return NioFiles.list(getFile()).stream().map(fs::findFileByNioFile).filter(Objects::nonNull)
                .toArray(VirtualFile[]::new);
        }

        /**
         * Both stamps are ignored: the file takes the write's time. The IDE sets the file's time
         * to a given positive newTimeStamp.
         */
        @Override
        public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp)
            throws IOException {
            return Files.newOutputStream(getFile());
        }

        @Override
        public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
            // The flags are ignored and postRunnable never runs, unlike in the IDE, which runs it
            // once the refresh is done.
            fs.refreshed(this);
        }
    }
}
