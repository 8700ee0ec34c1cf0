/* Stand-in for the IntelliJ Platform's ChangesViewManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

/** The Commit tool window's list of changes; the host shows none, so a refresh has nothing to redraw. */
public class ChangesViewManager {
    private static final ChangesViewManager INSTANCE = new ChangesViewManager();

    public static ChangesViewManager getInstance(Project project) {
        return INSTANCE;
    }

    public void scheduleRefresh() {
    }
}
