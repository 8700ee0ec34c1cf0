/*
 * Listens for a project closing and unloads every jar held by the per-project
 * JarManagementServiceLocal. It skips projects that are already disposed or have no such service,
 * then runs the interface's default projectClosed.
 */
package com.huawei.extension.listener;

import com.huawei.extension.service.JarManagementServiceLocal;
import com.huawei.extension.utils.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

import org.jetbrains.annotations.NotNull;

/**
 * Project gets close, unload jar.
 *
 */
public class ProjectLifecycleListenerLocal implements ProjectManagerListener {

    @Override
    public void projectClosed(@NotNull Project project) {
        Log.info("[ProjectLifecycleListener] Project Closed. UnLoad all jar.");
        // A project that is already disposed is left alone before any of its services are looked
        // up.
        if (project.isDisposed()) {
            return;
        }

        JarManagementServiceLocal jarManagementServiceLocal = JarManagementServiceLocal.getInstance(project);
        if (jarManagementServiceLocal != null) {
            jarManagementServiceLocal.unLoadAllJar(project);
        }

        ProjectManagerListener.super.projectClosed(project);
    }
}
