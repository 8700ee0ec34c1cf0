/* Stand-in for the IDE's record of plug-ins updated in this session (kept in memory). */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InstalledPluginsState {
    private static final InstalledPluginsState INSTANCE = new InstalledPluginsState();

    private final Set<PluginId> updated = ConcurrentHashMap.newKeySet();

    private final Map<PluginId, IdeaPluginDescriptor> installed = new ConcurrentHashMap<>();

    public static InstalledPluginsState getInstance() {
        return INSTANCE;
    }

    public boolean wasUpdated(PluginId id) {
        return updated.contains(id);
    }

    public void onPluginInstall(IdeaPluginDescriptor descriptor) {
        updated.add(descriptor.getPluginId());
        installed.put(descriptor.getPluginId(), descriptor);
    }

    /** The plug-ins installed in this session. */
    public Collection<IdeaPluginDescriptor> getInstalledPlugins() {
        return Collections.unmodifiableCollection(installed.values());
    }
}
