/* Stand-in for the Maven plug-in's MavenDomPlugins (DOM model of a pom, not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.GenericDomValue;

public interface MavenDomPlugins {
    java.util.List<MavenDomPlugin> getPlugins();
    MavenDomPlugin addPlugin();
}
