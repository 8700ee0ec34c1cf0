/* Stand-in for the Maven plug-in's MavenProject (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.vfs.VirtualFile;

/** A Maven project: its pom file and folder. */
public class MavenProject {
    private final VirtualFile file;

    public MavenProject(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }

    public String getDirectory() {
        return file.getParent().getPath();
    }
}
