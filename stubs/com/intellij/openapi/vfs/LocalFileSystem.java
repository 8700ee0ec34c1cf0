/* Stand-in for the IntelliJ Platform's LocalFileSystem (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

import java.io.File;

/** Hands on to the core's local file system, which the host's application environment registers. */
public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    private VirtualFileSystem fs() {
        VirtualFileSystem fs = VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL);
        return fs != null ? fs : new CoreLocalFileSystem();
    }

    public VirtualFile findFileByPath(String path) {
        return fs().findFileByPath(path.replace(File.separatorChar, '/'));
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return fs().refreshAndFindFileByPath(path.replace(File.separatorChar, '/'));
    }

    public VirtualFile findFileByIoFile(File file) {
        return findFileByPath(file.getAbsolutePath());
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return refreshAndFindFileByPath(file.getAbsolutePath());
    }

    /** Re-reads the file system (the core's local file system reads the disk on each lookup). */
    public void refresh(boolean asynchronous) {
        fs().refresh(asynchronous);
    }
}
