/* Stand-in for the Maven plug-in's MavenRunConfigurationType (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.execution;

import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.project.Project;

import host.HostRunner;

import java.util.ArrayList;
import java.util.List;

public class MavenRunConfigurationType {
    public static void runConfiguration(Project project, MavenRunnerParameters params, Object settings,
        MavenRunnerSettings runnerSettings, ProgramRunner.Callback callback, boolean isDelegate) {
        // Settings, runner settings and isDelegate are ignored here.
        List<String> goals = new ArrayList<>();
        if (params.getPomFileName() != null) {
            goals.add("-f");
            goals.add(params.getPomFileName());
        }
        goals.addAll(params.getGoals());
        HostRunner.runMaven(project, params.getWorkingDirPath(), goals, callback);
    }
}
