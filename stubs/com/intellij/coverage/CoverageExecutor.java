/* Stand-in for the IntelliJ Platform's CoverageExecutor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.coverage;

import com.intellij.execution.Executor;

public class CoverageExecutor implements Executor {
    public static final String EXECUTOR_ID = "Coverage";

    @Override
    public String getId() {
        return EXECUTOR_ID;
    }
}
