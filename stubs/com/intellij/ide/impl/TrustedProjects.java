/* Stand-in for the IntelliJ Platform's TrustedProjects (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
    private TrustedProjects() {
    }

    /** The host opens only the project folder the user names, which counts as trusting it; a closed project is not. */
    public static boolean isTrusted(Project project) {
        return project != null && !project.isDisposed();
    }
}
