/* Stand-in for the IntelliJ Platform's ProjectRootManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

/** The project's file index and the JDK the host runs on. */
public class ProjectRootManager {
    private final Project project;

    private ProjectRootManager(Project project) {
        this.project = project;
    }

    public static ProjectRootManager getInstance(Project project) {
        return new ProjectRootManager(project);
    }

    public ProjectFileIndex getFileIndex() {
        return ProjectFileIndex.getInstance(project);
    }

    /**
     * Never null here; the IDE gives null when the project has no SDK set.
     */
    public Sdk getProjectSdk() {
        return Sdk.HOST_JDK;
    }
}
