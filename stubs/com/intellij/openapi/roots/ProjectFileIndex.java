/* Stand-in for the IDE's index of the project's files: the project's content is its folder. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
    private final Project project;

    public ProjectFileIndex(Project project) {
        this.project = project;
    }

    public static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex(project);
    }

    /** The host's project has no source roots: its content is its source content. */
    public boolean isInSourceContent(VirtualFile file) {
        return isInContent(file);
    }

    /** Test content: in a folder named "test" or "tests" inside the project. */
    public boolean isInTestSourceContent(VirtualFile file) {
        if (!isInContent(file)) {
            return false;
        }
        String relative = file.getPath().substring(project.getBasePath().length());
        return java.util.Arrays.stream(relative.split("/")).anyMatch(part -> "test".equals(part) || "tests".equals(part));
    }

    public boolean isInContent(VirtualFile file) {
        String base = project.getBasePath();
        return file != null && base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
    }

    public VirtualFile getContentRootForFile(VirtualFile file) {
        if (!isInContent(file)) {
            return null;
        }
        VirtualFile root = file;
        while (root.getParent() != null && isInContent(root.getParent())) {
            root = root.getParent();
        }
        return root;
    }
}
