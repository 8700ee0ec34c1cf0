/* Stand-in for the IntelliJ Platform's JavaSdkUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.projectRoots.ex;

import java.io.File;

public class JavaSdkUtil {
    /** Path of the jar (or folder) holding the IDE's test-runner classes, here the one the JUnit starter stand-in comes from. */
    public static String getIdeaRtJarPath() {
        try {
            return new File(Class.forName("com.intellij.rt.junit.JUnitStarter").getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            return "";
        }
    }
}
