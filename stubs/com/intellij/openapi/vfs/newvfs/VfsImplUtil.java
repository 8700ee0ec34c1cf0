/* Stand-in for the IntelliJ Platform's VfsImplUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public final class VfsImplUtil {
    private VfsImplUtil() {
    }

    public static void forceSyncRefresh(VirtualFile file) {
        file.refresh(false, true);
    }
}
