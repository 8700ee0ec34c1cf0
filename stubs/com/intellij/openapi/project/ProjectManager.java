/* Stand-in for the IDE's project manager: the host's one project is the open (and default) project. */
package com.intellij.openapi.project;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        Project project = host.Host.getProject();
        return project == null ? new Project[0] : new Project[] {project};
    }

    /**
     * This is the host's project, which may be null, not the IDE's separate default project, which
     * never is.
     */
    public Project getDefaultProject() {
        return host.Host.getProject();
    }
}
