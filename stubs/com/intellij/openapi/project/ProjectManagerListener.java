/* Stand-in for the IntelliJ Platform's ProjectManagerListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public interface ProjectManagerListener {
    Topic<ProjectManagerListener> TOPIC = Topic.create("Project open and close events", ProjectManagerListener.class);

    default void projectOpened(Project project) {
    }

    default void projectClosed(Project project) {
    }

    default void projectClosing(Project project) {
    }

    default void projectClosingBeforeSave(Project project) {
    }
}
