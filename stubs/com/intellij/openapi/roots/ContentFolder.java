/* Stand-in for the IntelliJ Platform's ContentFolder (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface ContentFolder {
    VirtualFile getFile();

    String getUrl();
}
