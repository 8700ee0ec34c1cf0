/* Stand-in for the IntelliJ Platform's VfsUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

import java.io.File;

public class VfsUtil extends VfsUtilCore {
    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        return refreshIfNeeded ? LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
            : LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    /** The local file a jar root stands for, or the file itself. */
    public static VirtualFile getLocalFile(VirtualFile file) {
        if (file.getFileSystem() instanceof JarFileSystem) {
            VirtualFile local = ((JarFileSystem) file.getFileSystem()).getLocalByEntry(file);
            return local != null ? local : file;
        }
        return file;
    }

    public static String pathToUrl(String path) {
        return StandardFileSystems.FILE_PROTOCOL_PREFIX + path.replace(File.separatorChar, '/');
    }
}
