/* Stand-in for the IntelliJ Platform's DependencyScope (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

public enum DependencyScope {
    COMPILE, TEST, RUNTIME, PROVIDED
}
