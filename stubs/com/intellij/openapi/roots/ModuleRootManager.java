/* Stand-in for the IDE's roots of a module (the host's project has no modules, so none has roots). */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public class ModuleRootManager {
    private static final ModuleRootManager INSTANCE = new ModuleRootManager();

    public static ModuleRootManager getInstance(Module module) {
        return INSTANCE;
    }

    public VirtualFile[] getContentRoots() {
        return VirtualFile.EMPTY_ARRAY;
    }

    public VirtualFile[] getSourceRoots() {
        return VirtualFile.EMPTY_ARRAY;
    }
}
