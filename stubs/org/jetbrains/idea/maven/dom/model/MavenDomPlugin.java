/* Stand-in for the Maven plug-in's MavenDomPlugin (DOM model of a pom, not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.GenericDomValue;

public interface MavenDomPlugin {
    GenericDomValue<String> getGroupId();
    GenericDomValue<String> getArtifactId();
    GenericDomValue<String> getVersion();
    MavenDomDependencies getDependencies();
    MavenDomConfiguration getConfiguration();
    com.intellij.psi.xml.XmlTag getXmlTag();
}
