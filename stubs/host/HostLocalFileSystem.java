/*
 * Part of the host stand-in: the IDE's local file system. Its files can be written, as the IDE's can (the core's local
 * files say they are read-only, so an edit of a project file's PSI fails), and files can be created in its folders and
 * deleted (a folder with all it holds, as the IDE's delete does; a deleted file's PSI and document go with it);
 * lookups, parents and children read the disk as the core's do.
 */
package host;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerEx;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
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

        @Override
        public VirtualFile[] getChildren() {
            return Arrays.stream(super.getChildren()).map(child -> fs.findFileByNioFile(fs.getNioPath(child)))
                .toArray(VirtualFile[]::new);
        }

        @Override
        public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp)
            throws IOException {
            return Files.newOutputStream(getFile());
        }
    }
}
