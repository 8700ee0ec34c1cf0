/*
 * Runs the test-compile and pitest mutationCoverage goals on a module's Maven build inside the IDE
 * and reports the outcome through callbacks. Both entry points find the module's pom, defer the
 * launch through ApplicationUtil.invokeLater, and go on only if MavenProjectsManager lists at
 * least one Maven project. The first overload hands onComplete to MavenRunner. The second goes
 * through run, which attaches a process listener that calls onComplete on exit code 0 and onFail
 * on any other code. In the second overload, onFail also fires when no pom or no Maven project is
 * found.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ProgramRunner;
import com.huawei.utcore.common.utils.CommonUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.execution.MavenRunConfigurationType;
import org.jetbrains.idea.maven.execution.MavenRunner;
import org.jetbrains.idea.maven.execution.MavenRunnerParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerSettings;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

/**
 * Mutation Test
 *
 */
public class MavenRunnerUtil {
    /**
     * Execute the maven command with no context dependency
     *
     * @param module     Target module
     * @param onComplete operations for completing tasks
     */
    public static void executePitestMutationCoverage(Module module, Runnable onComplete) {
        Project project = module.getProject();
        // A module without a pom ends the call with only a log line, and onComplete is not run.
        VirtualFile pom = PomUtil.getPomFileByModule(module);
        if (pom == null) {
            LogUtil.info("null_pom: {}", module.getName());
            return;
        }
        // The launch is deferred, so this method returns before the build starts and before
        // onComplete can run.
        ApplicationUtil.invokeLater(() -> {
            // The working directory and the pom file name both come from the module's pom.
            MavenProjectsManager.getInstance(project).getProjects().stream().findFirst().ifPresentOrElse(
                mavenProject -> {
                    // The Maven project that was found is not used to build the parameters. Its
                    // presence only gates the launch, and an empty list only logs.
                    MavenRunnerParameters parameters = new MavenRunnerParameters();
                    parameters.setWorkingDirPath(pom.getParent().getPath());
                    // The goals run in order, so test classes are compiled before pitest's
                    // mutationCoverage goal runs them against mutated code.
                    parameters.setGoals(Arrays.asList("test-compile", "org.pitest:pitest-maven:mutationCoverage"));
                    parameters.setPomFileName(pom.getName());
                    MavenRunnerSettings settings = new MavenRunnerSettings();
                    MavenRunner mavenRunner = MavenRunner.getInstance(project);
                    // This overload takes no failure callback, so a failed build gives no signal
                    // through it. When onComplete runs is left to MavenRunner.
                    mavenRunner.run(parameters, settings, onComplete);
                },
                () -> LogUtil.info("null_mavenProject: {}", project.getName()));
        });
    }

    /**
     * Execute the mvn pitcst command without context dependency
     *
     * @param module     Target module
     * @param onComplete operations for completing tasks
     * @param onFail  exit event
     */
    public static void executePitestMutationCoverage(Module module, Runnable onComplete,Runnable onFail) {
        // Failures before the deferred task is queued are caught and reported through onFail.
        // Failures inside the deferred task are outside this try.
        try {
            Project project = module.getProject();
            VirtualFile pom = PomUtil.getPomFileByModule(module);
            if (pom == null) {
                LogUtil.info("null_pom: {}", module.getName());
                if (onFail != null) {
                    onFail.run();
                }
                return;
            }
            ApplicationUtil.invokeLater(() -> {
                MavenProjectsManager.getInstance(project).getProjects().stream().findFirst().ifPresentOrElse(
                    mavenProject -> {
                        MavenRunnerParameters parameters = new MavenRunnerParameters();
                        parameters.setWorkingDirPath(pom.getParent().getPath());
                        parameters.setGoals(Arrays.asList("test-compile", "org.pitest:pitest-maven:mutationCoverage"));
                        parameters.setPomFileName(pom.getName());
                        MavenRunnerSettings settings = new MavenRunnerSettings();
                        // Going through run instead of MavenRunner ties onComplete and onFail to
                        // the process exit code.
                        run(project, parameters, settings, onComplete, onFail);
                    },
                    () -> {
                        LogUtil.info("null_mavenProject: {}", project.getName());
                        if (onFail != null) {
                            onFail.run();
                        }
                    });
            });
        } catch (Exception e) {
            LogUtil.error("executePitestMutationCoverage fail ", e);
            onFail.run();
        }
    }

    /**
     * Execute the mvn pitcst command without context dependency.
     *
     * @param project           project
     * @param parameters        param
     * @param settings          settings
     * @param onComplete onComplete
     * @param onFail            onFail
     */
    public static void run(Project project, MavenRunnerParameters parameters, MavenRunnerSettings settings,
        Runnable onComplete, Runnable onFail) {
        // This is called before the launch is requested, so whatever it saves is on disk when
        // Maven starts.
        CommonUtil.saveAllDocuments();
        // The callback receives the descriptor of the started run. If that descriptor has no
        // process handler, no listener is attached, and neither onComplete nor onFail is ever
        // called.
        ProgramRunner.Callback callback = descriptor -> {
            ProcessHandler handler = descriptor.getProcessHandler();
            if (handler != null) {
                handler.addProcessListener(new ProcessListener() {
                    @Override
                    public void startNotified(@NotNull ProcessEvent event) {
                        LogUtil.info("in_startNotified");
                    }

                    @Override
                    public void processTerminated(@NotNull ProcessEvent event) {
                        // Exit code 0 counts as success. Every other code, including a build that
                        // pitest fails, calls onFail. Either callback may be null.
                        if (event.getExitCode() == 0) {
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        } else {
                            if (event.getExitCode() != 0) {
                                if (onFail != null) {
                                    onFail.run();
                                }
                            }
                        }
                    }

                    @Override
                    public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                        LogUtil.info("in_onTextAvailable");
                    }
                });
            }
        };
        // runConfiguration launches a Maven run built from parameters and settings and passes the
        // started descriptor to callback.
        MavenRunConfigurationType.runConfiguration(project, parameters, null, settings, callback, false);
    }
}
