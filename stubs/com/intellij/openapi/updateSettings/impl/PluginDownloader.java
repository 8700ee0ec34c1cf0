/* Stand-in for the IDE's plug-in downloader: the id of the plug-in it fetches. */
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.extensions.PluginId;

public class PluginDownloader {
    private final PluginId id;

    public PluginDownloader(PluginId id) {
        this.id = id;
    }

    public PluginId getId() {
        return id;
    }
}
