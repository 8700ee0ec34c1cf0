/* Stand-in for the IntelliJ Platform's ExecutionEnvironment (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;

public class ExecutionEnvironment {
    private final Executor executor;

    private final RunnerAndConfigurationSettings settings;

    public ExecutionEnvironment(Executor executor, RunnerAndConfigurationSettings settings) {
        this.executor = executor;
        this.settings = settings;
    }

    public Executor getExecutor() {
        return executor;
    }

    public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
        return settings;
    }

    public RunConfiguration getRunProfile() {
        return settings.getConfiguration();
    }
}
