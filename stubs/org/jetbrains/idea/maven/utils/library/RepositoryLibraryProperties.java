/* Stand-in for the IntelliJ Platform's RepositoryLibraryProperties (Maven plug-in, not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.utils.library;

public class RepositoryLibraryProperties {
    private final String groupId;

    private final String artifactId;

    private final String version;

    public RepositoryLibraryProperties(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }
}
