/* Stand-in for the IntelliJ Platform's Sdk (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.projectRoots;

/** A JDK; the host's project uses the JDK the host runs on. */
public class Sdk {
    public static final Sdk HOST_JDK = new Sdk(System.getProperty("java.home"), System.getProperty("java.version"));

    private final String homePath;

    private final String versionString;

    public Sdk(String homePath, String versionString) {
        this.homePath = homePath;
        this.versionString = versionString;
    }

    public String getHomePath() {
        return homePath;
    }

    public String getVersionString() {
        return versionString;
    }

    public Object getSdkType() {
        return JavaSdk.getInstance();
    }
}
