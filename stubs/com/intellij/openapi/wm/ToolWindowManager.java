/* Stand-in for the IntelliJ Platform's ToolWindowManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** The project's tool windows: the one the host registers as a project service, else a manager with none. */
public abstract class ToolWindowManager {
    private static final ToolWindowManager NONE = new ToolWindowManager() {
        @Override
        public ToolWindow getToolWindow(String id) {
            return null;
        }

        @Override
        public void activateEditorComponent() {
        }
    };

    public static ToolWindowManager getInstance(Project project) {
        ToolWindowManager manager = project.getService(ToolWindowManager.class);
        return manager != null ? manager : NONE;
    }

    public abstract ToolWindow getToolWindow(String id);

    public abstract void activateEditorComponent();
}
