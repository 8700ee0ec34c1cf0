/* Stand-in for the IDE's trusted-project check: the host opens only the folder the user named, so it is trusted. */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
    private TrustedProjects() {
    }

    /**
     * Any project not yet disposed counts as trusted here, unlike the IDE, which asks the user's
     * trust setting.
     */
    public static boolean isTrusted(Project project) {
        return project != null && !project.isDisposed();
    }
}
