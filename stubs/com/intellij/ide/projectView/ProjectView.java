/* Stand-in for the IntelliJ Platform's project view; selecting a file prints "[projectview] selected PATH". */
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectView {
    private static final Map<Project, ProjectView> VIEWS = new ConcurrentHashMap<>();

    public static ProjectView getInstance(Project project) {
        return VIEWS.computeIfAbsent(project, key -> new ProjectView());
    }

    public void select(Object element, VirtualFile file, boolean requestFocus) {
        host.Host.print("projectview", "selected " + (file == null ? null : file.getPath()));
    }
}
