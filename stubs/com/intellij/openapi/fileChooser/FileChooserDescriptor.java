/* Stand-in for the IntelliJ Platform's FileChooserDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

/** What may be chosen: files, folders, jars, several; and a filter. */
public class FileChooserDescriptor {
    private final boolean chooseFiles;

    private final boolean chooseFolders;

    private Condition<? super VirtualFile> fileFilter;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
        boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public FileChooserDescriptor withFileFilter(Condition<? super VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }

    public boolean isFileSelectable(VirtualFile file) {
        if (file == null || (file.isDirectory() ? !chooseFolders : !chooseFiles)) {
            return false;
        }
        return file.isDirectory() || fileFilter == null || fileFilter.value(file);
    }
}
