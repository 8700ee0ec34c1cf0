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

    /** The core's registry keeps its own associations: a pattern the plug-in adds is printed only. */
    public void associatePattern(FileType type, String pattern) {
        host.Host.print("file type", pattern + " -> " + type.getName());
    }
}
