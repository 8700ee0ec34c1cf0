/* Stand-in for the IntelliJ Platform's MarkRootActionBase (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class MarkRootActionBase {
    public static ContentEntry findContentEntry(ModifiableRootModel model, VirtualFile vFile) {
        for (ContentEntry entry : model.getContentEntries()) {
            VirtualFile file = entry.getFile();
            if (file != null && VfsUtilCore.isAncestor(file, vFile, false)) {
                return entry;
            }
        }
        return null;
    }
}
