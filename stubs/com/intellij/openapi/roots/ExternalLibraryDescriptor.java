/* Stand-in for the IntelliJ Platform's ExternalLibraryDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

public class ExternalLibraryDescriptor {
    private final String libraryGroupId;

    private final String libraryArtifactId;

    private final String minVersion;

    private final String maxVersion;

    private final String preferredVersion;

    public ExternalLibraryDescriptor(String libraryGroupId, String libraryArtifactId) {
        this(libraryGroupId, libraryArtifactId, null, null, null);
    }

    public ExternalLibraryDescriptor(String libraryGroupId, String libraryArtifactId, String minVersion,
            String maxVersion) {
        this(libraryGroupId, libraryArtifactId, minVersion, maxVersion, null);
    }

    public ExternalLibraryDescriptor(String libraryGroupId, String libraryArtifactId, String minVersion,
            String maxVersion, String preferredVersion) {
        this.libraryGroupId = libraryGroupId;
        this.libraryArtifactId = libraryArtifactId;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.preferredVersion = preferredVersion;
    }

    public String getLibraryGroupId() {
        return libraryGroupId;
    }

    public String getLibraryArtifactId() {
        return libraryArtifactId;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public String getPreferredVersion() {
        return preferredVersion;
    }

    public String getPresentableName() {
        return libraryGroupId + ":" + libraryArtifactId;
    }
}
