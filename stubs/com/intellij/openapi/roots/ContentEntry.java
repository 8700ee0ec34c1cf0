/* Stand-in for the IntelliJ Platform's ContentEntry (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.jps.model.java.JavaSourceRootType;

import java.util.List;

public interface ContentEntry {
    VirtualFile getFile();

    String getUrl();

    SourceFolder[] getSourceFolders();

    List<SourceFolder> getSourceFolders(JavaSourceRootType type);

    SourceFolder addSourceFolder(VirtualFile file, JavaSourceRootType type);
}
