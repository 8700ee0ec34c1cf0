/* Stand-in for the IntelliJ Platform's TrustedProjects (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

/** The host opens only the project it was told to open, so that project is trusted. */
public final class TrustedProjects {
    private TrustedProjects() {
    }

    public static boolean isTrusted(Project project) {
        return project != null && !project.isDisposed();
    }
}
