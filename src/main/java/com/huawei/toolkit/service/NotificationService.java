/*
 * Runs a caller-supplied show callback, and an optional cancel callback, once for each open
 * project, each queued onto the IDE event thread with invokeLater. HcsThirdService passes
 * Notification.notify and expire as these callbacks. Nothing runs when no project is open.
 */
package com.huawei.toolkit.service;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * NotificationService
 *
 */
public class NotificationService {
    private final Consumer<Project> consumer;

    private final Consumer<Project> cancelConsumer;

    /**
     * With no cancel consumer, cancelNotification does nothing.
     */
    public NotificationService(Consumer<Project> consumer) {
        this(consumer, null);
    }

    public NotificationService(Consumer<Project> consumer, Consumer<Project> cancelConsumer) {
        this.consumer = consumer;
        this.cancelConsumer = cancelConsumer;
    }

    /**
     * showNotification
     *
     */
    public void showNotification() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (ArrayUtils.isEmpty(projects)) {
            return;
        }

        // Queuing through invokeLater lets background threads call this method.
        Arrays.stream(projects).forEach(p -> ApplicationManager.getApplication().invokeLater(() -> consumer.accept(p)));
    }

    /**
     * cancelNotification
     *
     */
    public void cancelNotification() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        // Returns silently when no project is open or no cancel consumer was given.
        if (ArrayUtils.isEmpty(projects) || ObjectUtils.isEmpty(cancelConsumer)) {
            return;
        }
        Arrays.stream(projects)
                .forEach(p -> ApplicationManager.getApplication().invokeLater(() -> cancelConsumer.accept(p)));
    }
}
