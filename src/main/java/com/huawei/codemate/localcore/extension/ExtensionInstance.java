/*
 * Describes one installed extension: its id, version and language, the scenario it hooks into, and
 * a map from each task to a Boolean.
 */
package com.huawei.codemate.localcore.extension;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExtensionInstance {
    private final String id;
    private final String version;
    private final String language;
    private final Scenario extensionPoint;
    private final Map<ExtensionTask, Boolean> extensionTasks;

    /**
     * When this constructor is used, the scenario defaults to PREPROCESSING.
     */
    public ExtensionInstance(@NotNull String id, String version, String language, Map<ExtensionTask, Boolean> extensionTasks) {
        this.id = id;
        this.version = version;
        this.extensionPoint = Scenario.PREPROCESSING;
        this.language = language;
        // The map is kept as the same reference the caller passed, and getExtensionTasks returns
        // it unchanged, so later changes made by either side are visible to both.
        this.extensionTasks = extensionTasks;
    }
    public ExtensionInstance(@NotNull String id, String version, String language, Scenario extensionPoint, Map<ExtensionTask, Boolean> extensionTasks) {
        this.id = id;
        this.version = version;
        this.extensionPoint = extensionPoint;
        this.language = language;
        this.extensionTasks = extensionTasks;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getLanguage() {
        return language;
    }

    public Scenario getExtensionPoint() {
        return extensionPoint;
    }

    public Map<ExtensionTask, Boolean> getExtensionTasks() {
        return extensionTasks;
    }
}
