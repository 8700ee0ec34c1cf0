/* Stand-in for the IntelliJ Platform's OrderEntry (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

public interface OrderEntry {
    String getPresentableName();
}
