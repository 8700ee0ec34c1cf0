/* Stand-in for the IDE's activity run when a project opens. */
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
    }

    interface Background extends StartupActivity {
    }
}
