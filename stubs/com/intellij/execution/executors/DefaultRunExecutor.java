/* Stand-in for the IntelliJ Platform's DefaultRunExecutor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultRunExecutor implements Executor {
    public static final String EXECUTOR_ID = "Run";

    private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

    public static Executor getRunExecutorInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return EXECUTOR_ID;
    }
}
