/*
 * Stand-in for the IDE's plug-in downloader: fetches a repository plug-in's archive into a temporary file; installing
 * it records the update (the host installs no plug-ins into itself).
 */
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PluginDownloader {
    private final PluginId id;

    private PluginNode node;

    private String repositoryUrl;

    private Path file;

    public PluginDownloader(PluginId id) {
        this.id = id;
    }

    public PluginId getId() {
        return id;
    }

    public static PluginDownloader createDownloader(PluginNode node, String repositoryUrl, BuildNumber build) {
        PluginDownloader downloader = new PluginDownloader(node.getPluginId());
        downloader.node = node;
        downloader.repositoryUrl = repositoryUrl;
        return downloader;
    }

    /** Downloads the archive; false when the plug-in names none. */
    public boolean prepareToInstall(ProgressIndicator indicator) throws IOException {
        // Only a missing URL gives false here, while the platform's downloader also returns false
        // when the fetched plug-in is incompatible or not newer.
        String url = node.getDownloadUrl();
        if (url == null || url.isEmpty()) {
            return false;
        }
        URL location = URI.create(repositoryUrl).resolve(url).toURL();
        file = Files.createTempFile("plugin-" + id.getIdString(), ".zip");
        try (InputStream in = location.openStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    public void install() {
        InstalledPluginsState.getInstance().onPluginInstall(node);
        host.Host.print("plugin", id.getIdString() + " " + node.getVersion() + " installed from " + file);
    }
}
