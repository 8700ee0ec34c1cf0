/* Stand-in for the IntelliJ Platform's ExecutionListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

public interface ExecutionListener {
    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
    }

    default void processTerminated(String executorId, ExecutionEnvironment env, ProcessHandler handler, int exitCode) {
    }

    default void processNotStarted(String executorId, ExecutionEnvironment env, Throwable cause) {
    }
}
