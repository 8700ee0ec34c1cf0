/* Stand-in for the IntelliJ Platform's ProgramRunnerUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import host.HostRunner;

public class ProgramRunnerUtil {
    /**
     * Runs through HostRunner here, not through the platform's program runners.
     */
    public static void executeConfiguration(RunnerAndConfigurationSettings configuration, Executor executor) {
        HostRunner.run(configuration, executor);
    }
}
