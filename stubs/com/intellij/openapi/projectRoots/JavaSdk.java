/* Stand-in for the IntelliJ Platform's JavaSdk (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.projectRoots;

/** The Java SDK type: reads a JDK's version from its version string. */
public class JavaSdk {
    private static final JavaSdk INSTANCE = new JavaSdk();

    public static JavaSdk getInstance() {
        return INSTANCE;
    }

    public JavaSdkVersion getVersion(Sdk sdk) {
        return JavaSdkVersion.fromVersionString(sdk.getVersionString());
    }
}
