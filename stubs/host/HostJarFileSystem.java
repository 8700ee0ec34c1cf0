/* Part of the host stand-in: the IDE's jar file system (JarFileSystem), in which a library's classes lie below its
   jar's root. The core reads jars with its own file system, which is no JarFileSystem; this one shows the core's jar
   entries as the IDE's (read only), so that a library class's root is found in a jar, e.g. to read its manifest. */
package host;

import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class HostJarFileSystem extends JarFileSystem {
    private static final HostJarFileSystem INSTANCE = new HostJarFileSystem();

    private HostJarFileSystem() {
    }

    /** The core's jar entry as an entry of the IDE's jar file system. */
    public static VirtualFile wrap(VirtualFile entry) {
        return entry == null ? null : new Entry(entry);
    }

    @Override
    public String getProtocol() {
        return StandardFileSystems.JAR_PROTOCOL;
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        return wrap(StandardFileSystems.jar().findFileByPath(path));
    }

    /**
     * This does nothing here, unlike the IDE's jar file system, which rereads changed jars; so
     * refreshAndFindFileByPath is only a lookup.
     */
    @Override
    public void refresh(boolean asynchronous) {
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    /** An entry of a jar, read through the core's file. */
    private static final class Entry extends VirtualFile {
        private final VirtualFile file;

        Entry(VirtualFile file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public VirtualFileSystem getFileSystem() {
            return INSTANCE;
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public boolean isValid() {
            return file.isValid();
        }

        @Override
        public VirtualFile getParent() {
            return wrap(file.getParent());
        }

        @Override
        public VirtualFile[] getChildren() {
            return Arrays.stream(file.getChildren()).map(HostJarFileSystem::wrap).toArray(VirtualFile[]::new);
        }

        @Override
        public OutputStream getOutputStream(Object requestor, long stamp, long timeStamp) throws IOException {
            throw new IOException("read only: " + getPath());
        }

        @Override
        public byte[] contentsToByteArray() throws IOException {
            return file.contentsToByteArray();
        }

        @Override
        public long getTimeStamp() {
            return file.getTimeStamp();
        }

        @Override
        public long getLength() {
            return file.getLength();
        }

        @Override
        public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return file.getInputStream();
        }
    }
}
