/*
 * Stand-in for the IDE's project file index (com.intellij.openapi.roots.ProjectFileIndex), missing from the core jar.
 * The host's project has no modules or source roots, so content is what lies under the project folder and test
 * content is what lies in a folder named "test" or "tests" there.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

public class ProjectFileIndex {
    private final Project project;

    private ProjectFileIndex(Project project) {
        this.project = project;
    }

    public static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex(project);
    }

    public boolean isInContent(VirtualFile file) {
        String base = project.getBasePath();
        return file != null && base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
    }

    public boolean isInSourceContent(VirtualFile file) {
        return isInContent(file);
    }

    public boolean isInTestSourceContent(VirtualFile file) {
        if (!isInContent(file)) {
            return false;
        }
        String relative = file.getPath().substring(project.getBasePath().length());
        return Arrays.stream(relative.split("/")).anyMatch(part -> "test".equals(part) || "tests".equals(part));
    }
}
