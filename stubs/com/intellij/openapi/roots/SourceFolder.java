/* Stand-in for the IntelliJ Platform's SourceFolder (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.java.JavaSourceRootType;

public interface SourceFolder extends ContentFolder {
    JavaSourceRootType getRootType();

    boolean isTestSource();
}
