/* Stand-in for the Maven plug-in's MavenRunnerSettings (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.execution;

/** Runner settings (JRE, VM options); the host's Maven runs take the defaults. */
public class MavenRunnerSettings {
}
