/* Stand-in for the Maven plug-in's MavenRunner (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.execution;

import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.project.Project;

/** Runs Maven goals and calls back when they succeed. */
public class MavenRunner {
    private final Project project;

    private MavenRunner(Project project) {
        this.project = project;
    }

    public static MavenRunner getInstance(Project project) {
        // New instance per call, unlike the platform's per-project service.
        return new MavenRunner(project);
    }

    public void run(MavenRunnerParameters parameters, MavenRunnerSettings settings, Runnable onComplete) {
        MavenRunConfigurationType.runConfiguration(project, parameters, null, settings, descriptor -> {
            if (descriptor.getProcessHandler() != null && onComplete != null) {
                descriptor.getProcessHandler().addProcessListener(new ProcessListener() {
                    @Override
                    public void processTerminated(ProcessEvent event) {
                        if (event.getExitCode() == 0) {
                            onComplete.run();
                        }
                    }
                });
            }
        }, false);
    }
}
