/* Stand-in for the IDE's project open/close listener. */
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectClosingBeforeSave(Project project) {
    }

    default void projectClosing(Project project) {
    }

    default void projectClosed(Project project) {
    }
}
