/* Stand-in for the IntelliJ Platform's FileTypeManager (not in the kotlin-compiler jar): only the members the plug-in calls; hands on to the core's FileTypeRegistry. */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByFileName(String fileName) {
        return FileTypeRegistry.getInstance().getFileTypeByFileName(fileName);
    }

    public FileType getFileTypeByFile(VirtualFile file) {
        return FileTypeRegistry.getInstance().getFileTypeByFile(file);
    }
}
