/*
 * Plain name, id and version triple, filled either by the three-argument constructor or by the
 * no-argument one plus setters, which leaves each field null until set.
 */
package com.huawei.extension.model;

/**
 * A plug-in: name, id and version.
 */
public class PluginInfo {
    private String name;

    private String id;

    private String version;

    public PluginInfo() {
    }

    /**
     * Stores the arguments as given, nulls included.
     */
    public PluginInfo(String name, String id, String version) {
        this.name = name;
        this.id = id;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
