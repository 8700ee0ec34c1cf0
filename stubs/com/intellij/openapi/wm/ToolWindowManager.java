/*
 * Stand-in for the IDE's tool window manager: one per project, holding the tool windows that plugin.xml declares
 * (the host registers them with their factories) and those registered at run time.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new ConcurrentHashMap<>();

    private final Project project;

    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    private ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, ToolWindowManager::new);
    }

    public ToolWindow getToolWindow(String id) {
        return id == null ? null : windows.get(id);
    }

    public String[] getToolWindowIds() {
        return windows.keySet().toArray(new String[0]);
    }

    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
        // A taken id returns the existing window, unlike the IDE, which throws.
        return windows.computeIfAbsent(id, key -> new ToolWindow(project, key, anchor, null));
    }

    /** Registers a window as the IDE does for a toolWindow extension; the factory builds its contents when first shown. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        ToolWindow window = new ToolWindow(project, id, ToolWindowAnchor.RIGHT, factory);
        windows.put(id, window);
        return window;
    }

    public void invokeLater(Runnable runnable) {
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable);
    }

    public void unregisterToolWindow(String id) {
        windows.remove(id);
    }

    public void activateEditorComponent() {
    }
}
