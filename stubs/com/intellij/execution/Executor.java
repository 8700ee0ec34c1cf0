/* Stand-in for the IntelliJ Platform's Executor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

public interface Executor {
    String getId();
}
