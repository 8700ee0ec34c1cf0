/* Stand-in for the IntelliJ Platform's SaveAndSyncHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;

/** Re-reads the host's project folders from disk. */
public class SaveAndSyncHandler {
    private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();

    public static SaveAndSyncHandler getInstance() {
        return INSTANCE;
    }

    public void refreshOpenFiles() {
        for (VirtualFile root : ManagingFS.getInstance().getLocalRoots()) {
            root.refresh(false, true);
        }
    }
}
