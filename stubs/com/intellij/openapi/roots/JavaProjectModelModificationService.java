/* Stand-in for the IntelliJ Platform's JavaProjectModelModificationService (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import host.HostModule;

/** Adds a library to a host module's Maven build file, as the IDE does for Maven projects. */
public class JavaProjectModelModificationService {
    private final Project project;

    private JavaProjectModelModificationService(Project project) {
        this.project = project;
    }

    public static JavaProjectModelModificationService getInstance(Project project) {
        return new JavaProjectModelModificationService(project);
    }

    public void addDependency(Module module, ExternalLibraryDescriptor descriptor, DependencyScope scope) {
        ((HostModule) module).addMavenDependency(descriptor.getLibraryGroupId(), descriptor.getLibraryArtifactId(),
            descriptor.getPreferredVersion(), scope == DependencyScope.TEST ? "test" : null);
    }
}
