/* Stand-in for the IntelliJ Platform's RunManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The project's run configurations, kept in memory. */
public class RunManager {
    private static final Map<Project, RunManagerEx> MANAGERS = new WeakHashMap<>();

    final List<RunnerAndConfigurationSettings> settings = new ArrayList<>();

    RunnerAndConfigurationSettings selected;

    public static synchronized RunManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new RunManagerEx());
    }

    public void addConfiguration(RunnerAndConfigurationSettings configuration) {
        if (!settings.contains(configuration)) {
            settings.add(configuration);
        }
    }

    public void setSelectedConfiguration(RunnerAndConfigurationSettings configuration) {
        selected = configuration;
    }

    public RunnerAndConfigurationSettings getSelectedConfiguration() {
        return selected;
    }

    public List<RunnerAndConfigurationSettings> getAllSettings() {
        return settings;
    }

    /**
     * Fixed to true in this stub; the platform reads this from a setting.
     */
    public boolean shouldSetRunConfigurationFromContext() {
        return true;
    }
}
