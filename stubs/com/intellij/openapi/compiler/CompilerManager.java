/* Stand-in for the IntelliJ Platform's CompilerManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import host.HostRunner;

import java.util.List;

/** Builds a module: Maven compiles its sources and tests in the module folder; the callback gets the outcome. */
public class CompilerManager {
    private final Project project;

    private CompilerManager(Project project) {
        this.project = project;
    }

    public static CompilerManager getInstance(Project project) {
        return new CompilerManager(project);
    }

    public void compile(Module module, CompileStatusNotification callback) {
        Thread thread = new Thread(() -> {
            int errors;
            try {
                // Errors is 1 for any failed build, not IntelliJ's true error count.
                errors = HostRunner.maven(project.getBasePath(), List.of("-q", "test-compile")).startNotifyAndWait() == 0 ? 0 : 1;
            } catch (Exception e) {
                callback.finished(true, 0, 0, () -> project);
                return;
            }
            callback.finished(false, errors, 0, () -> project);
        }, "host-compile");
        thread.setDaemon(true);
        thread.start();
    }
}
