package com.huawei.extension.service;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-project objects the extension jars keep; dropped (and disposed) when the jars are unloaded.
 */
public class SingletonProjectService {
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    /**
     * One instance per project, so each project's objects are dropped without touching other
     * projects.
     */
    public static SingletonProjectService getInstance(Project project) {
        return project.getService(SingletonProjectService.class);
    }

    /**
     * Drops every kept object, disposing those that are disposable.
     */
    public void destroy() {
        // Same order as the application-wide service: dispose every disposable object first, then
        // empty the map.
        instances.values().stream()
            .filter(Disposable.class::isInstance)
            .forEach(instance -> Disposer.dispose((Disposable) instance));
        instances.clear();
    }
}
