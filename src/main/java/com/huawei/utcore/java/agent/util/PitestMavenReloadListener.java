package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Maven listener class that listens for project import completion events
 *
 * This class is used to monitor the lifecycle of a Maven project in an IntelliJ IDEA project environment.
 * It will be notified when the project import is complete through the Maven Project Manager, allowing automation tasks to be performed in this case.
 */
@Data
@EqualsAndHashCode
@AllArgsConstructor
@ToString
public class PitestMavenReloadListener implements MavenProjectsManager.Listener {
    private static final Logger log = LoggerFactory.getLogger(PitestMavenReloadListener.class);

    /**
     * IntelliJ IDEA Project
     */
    private Project project;

    /**
     * Callback Function
     */
    private Runnable onReloadFinished;

    /**
     * Disposable
     */
    private Disposable disposable;

    /**
     * Callback Execution Method When Maven Project Import Completed
     */
    @Override
    public void projectImportCompleted() {
        // Any failure in the callback is logged, and the listener's disposable is still released.
        try {
            if (onReloadFinished != null) {
                onReloadFinished.run();
            }
        } catch (Exception e) {
            LogUtil.error("projectImportCompleted error ", e);
        } finally {
            // 清理资源，避免内存泄漏
            ApplicationUtil.invokeLater(() -> {
                Disposer.dispose(disposable);
            });
        }
    }

    /**
     * Trigger Pom Reload
     *
     * @param module Module
     * @param onReloadFinished Callback after pom reload
     */
    public static void reloadAndRun(Module module, Runnable onReloadFinished) {
        Project project = module.getProject();
        // One disposable per call owns the listener registration and is tied to the project, so
        // closing the project also cleans it up.
        Disposable disposable = Disposer.newDisposable("PiTestMavenReloadListener-" + module.getName());
        Disposer.register(project, disposable);
        PitestMavenReloadListener listener = new PitestMavenReloadListener(project, onReloadFinished, disposable);
        MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);
        mavenProjectsManager.addManagerListener(listener, disposable);
        // The reload runs on a pooled thread so the caller is not blocked; completion arrives
        // through projectImportCompleted.
        ApplicationUtil.executeOnPooledThread(() -> {
            try {
                MavenProject mavenProject = mavenProjectsManager.findProject(module);
                try {
                    // The method is looked up by name at runtime; if it is absent, the failure is
                    // only logged, and the listener stays registered until an import completes or
                    // the project closes.
                    Method forceUpdateProjects = MavenProjectsManager.class.getMethod(
                        "forceUpdateProjects", Collection.class);
                    forceUpdateProjects.invoke(mavenProjectsManager, Collections.singletonList(mavenProject));
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    LogUtil.error("forceUpdateProjects_error", reflectiveOperationException);
                }
            } catch (Exception e) {
                // Only unexpected errors dispose the listener here; reflective errors are caught
                // above and do not reach this block.
                Disposer.dispose(disposable); // 防止泄漏
                LogUtil.error("PitestMavenReloadListener reloadAndRun error ", e);
            }
        });
    }
}
