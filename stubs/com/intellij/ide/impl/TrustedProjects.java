/*
 * Stand-in for the IDE's trusted-project check (com.intellij.ide.impl.TrustedProjects), missing from the core jar:
 * the host opens its one project as the user's own, so it is trusted unless -Dhost.project.trusted=false.
 */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
    private TrustedProjects() {
    }

    public static boolean isTrusted(Project project) {
        return project != null && Boolean.parseBoolean(System.getProperty("host.project.trusted", "true"));
    }
}
