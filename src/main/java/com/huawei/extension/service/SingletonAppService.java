package com.huawei.extension.service;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-wide objects the extension jars keep; dropped (and disposed) when the jars are reloaded.
 */
public class SingletonAppService {
    /**
     * Keyed by class, so there is at most one object per class. The concurrent map lets jars on
     * different threads reach it at once.
     */
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    public static SingletonAppService getInstance() {
        return ApplicationManager.getApplication().getService(SingletonAppService.class);
    }

    /**
     * Drops every kept object, disposing those that are disposable.
     */
    public void destroy() {
        // Disposing before clearing releases each object's resources, along with anything
        // registered under it with the Disposer.
        instances.values().stream()
            .filter(Disposable.class::isInstance)
            .forEach(instance -> Disposer.dispose((Disposable) instance));
        // Cleared last, so no disposed object stays reachable from this map.
        instances.clear();
    }
}
