/* Stand-in for the Maven plug-in's MavenDomProjectModel (DOM model of a pom, not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.GenericDomValue;

public interface MavenDomProjectModel {
    MavenDomBuild getBuild();
}
