/* Stand-in for the Maven plug-in's MavenDomUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.dom;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;

/** The DOM model of a pom rests on the IDE's XML support, which the host does not have: no pom has a model here. */
public class MavenDomUtil {
    public static MavenDomProjectModel getMavenDomProjectModel(Project project, VirtualFile file) {
        return null;
    }
}
