/* Stand-in for the IntelliJ Platform's wrapper of a file chosen in a save dialog (it may not exist yet). */
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class VirtualFileWrapper {
    private final File file;

    public VirtualFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public VirtualFile getVirtualFile() {
        return getVirtualFile(false);
    }

    /** The file in the VFS; with createIfNotExist an empty file is made first. */
    public VirtualFile getVirtualFile(boolean createIfNotExist) {
        if (createIfNotExist && !file.exists()) {
            try {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    }
}
