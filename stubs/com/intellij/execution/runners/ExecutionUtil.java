/* Stand-in for the IntelliJ Platform's ExecutionUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.DataContext;

import host.HostRunner;

public class ExecutionUtil {
    public static void doRunConfiguration(RunnerAndConfigurationSettings configuration, Executor executor,
        Object targetOrNull, Long executionId, DataContext dataContext) {
        // Only the configuration and executor are used here, unlike the platform.
        HostRunner.run(configuration, executor);
    }
}
