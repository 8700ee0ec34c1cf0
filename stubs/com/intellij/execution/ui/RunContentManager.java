/* Stand-in for the IntelliJ Platform's RunContentManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.ui;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The runs shown in the Run tool window, newest last. */
public class RunContentManager {
    private static final Map<Project, RunContentManager> MANAGERS = new WeakHashMap<>();

    private final List<RunContentDescriptor> descriptors = new CopyOnWriteArrayList<>();

    public static synchronized RunContentManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new RunContentManager());
    }

    public List<RunContentDescriptor> getAllDescriptors() {
        return descriptors;
    }

    public void showRunContent(RunContentDescriptor descriptor) {
        descriptors.removeIf(old -> old.getDisplayName().equals(descriptor.getDisplayName()));
        descriptors.add(descriptor);
    }
}
