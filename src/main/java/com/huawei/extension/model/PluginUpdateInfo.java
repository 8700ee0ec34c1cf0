/*
 * Mutable bean with only a default constructor, so each of the four fields stays null until its
 * setter runs; no field is checked or derived from another.
 */
package com.huawei.extension.model;

/**
 * A plug-in version the update service assigns, with where to download it.
 */
public class PluginUpdateInfo {
    private String name;

    private String id;

    private String version;

    /**
     * Stored as given, unchecked against id or version.
     */
    private String downloadUrl;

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

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
