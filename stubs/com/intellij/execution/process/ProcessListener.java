/* Stand-in for the IntelliJ Platform's ProcessListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessListener {
    default void startNotified(ProcessEvent event) {
    }

    default void processTerminated(ProcessEvent event) {
    }

    default void onTextAvailable(ProcessEvent event, Key outputType) {
    }
}
