/* Stand-in for the IDE's module manager (the host's project has no modules). */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public class ModuleManager {
    private static final ModuleManager INSTANCE = new ModuleManager();

    public static ModuleManager getInstance(Project project) {
        return INSTANCE;
    }

    public Module[] getModules() {
        return new Module[0];
    }
}
