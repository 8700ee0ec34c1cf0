/* Stand-in for the IntelliJ Platform's ExecutionManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC =
        new Topic<>("configuration executed", ExecutionListener.class, Topic.BroadcastDirection.TO_PARENT);
}
