/* Stand-in for the IntelliJ Platform's Library (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

public interface Library {
    String getName();

    VirtualFile[] getFiles(OrderRootType rootType);
}
