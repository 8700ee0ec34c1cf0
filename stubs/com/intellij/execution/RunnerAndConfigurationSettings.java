/* Stand-in for the IntelliJ Platform's RunnerAndConfigurationSettings (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettings {
    private final RunConfiguration configuration;

    private boolean activateToolWindowBeforeRun = true;

    public RunnerAndConfigurationSettings(RunConfiguration configuration) {
        this.configuration = configuration;
    }

    public RunConfiguration getConfiguration() {
        return configuration;
    }

    public String getName() {
        return configuration.getName();
    }

    public void setActivateToolWindowBeforeRun(boolean activate) {
        activateToolWindowBeforeRun = activate;
    }

    public boolean isActivateToolWindowBeforeRun() {
        return activateToolWindowBeforeRun;
    }
}
