/* Stand-in for the IntelliJ Platform's ModuleManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import host.HostModule;

/** The host project's modules. */
public class ModuleManager {
    private final Project project;

    private ModuleManager(Project project) {
        this.project = project;
    }

    public static ModuleManager getInstance(Project project) {
        // New object per call, unlike the platform's project service.
        return new ModuleManager(project);
    }

    public Module[] getModules() {
        return HostModule.modules(project).toArray(Module.EMPTY_ARRAY);
    }

    public Module findModuleByName(String name) {
        for (Module module : getModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }
}
