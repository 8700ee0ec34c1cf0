/* Stand-in for the IntelliJ Platform's RunManagerEx (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

public class RunManagerEx extends RunManager {
}
