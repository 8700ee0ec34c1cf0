/* Stand-in for the IDE's tool windows of a project: the host registers the windows plugin.xml declares and builds their contents with their factories. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> INSTANCES = new ConcurrentHashMap<>();

    private final Project project;

    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    private ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ToolWindowManager::new);
    }

    public ToolWindow getToolWindow(String id) {
        return id == null ? null : windows.get(id);
    }

    /** Registers a window as the IDE does for a toolWindow extension, building its contents with the factory. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        ToolWindow window = new ToolWindow(id);
        windows.put(id, window);
        if (factory != null && factory.shouldBeAvailable(project)) {
            factory.createToolWindowContent(project, window);
        }
        return window;
    }

    public void invokeLater(Runnable runnable) {
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable);
    }
}
