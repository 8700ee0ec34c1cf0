/* Stand-in for the IDE's description of a plug-in offered by a plug-in repository. */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.nio.file.Path;
import java.util.List;

public class PluginNode implements IdeaPluginDescriptor {
    private final PluginId pluginId;

    private String name;

    private String version;

    private String sinceBuild;

    private String untilBuild;

    private String downloadUrl;

    public PluginNode(PluginId pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public PluginId getPluginId() {
        return pluginId;
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return null;
    }

    @Override
    public Path getPluginPath() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getSinceBuild() {
        return sinceBuild;
    }

    public void setSinceBuild(String sinceBuild) {
        this.sinceBuild = sinceBuild;
    }

    @Override
    public String getUntilBuild() {
        return untilBuild;
    }

    public void setUntilBuild(String untilBuild) {
        this.untilBuild = untilBuild;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Always empty in this stub, while the platform's PluginNode returns the dependencies the
     * repository listed for the plug-in.
     */
    @Override
    public List<IdeaPluginDependency> getDependencies() {
        return List.of();
    }
}
