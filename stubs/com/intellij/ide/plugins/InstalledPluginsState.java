/* Stand-in for the IDE's record of plug-ins updated in this session (kept in memory). */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InstalledPluginsState {
    private static final InstalledPluginsState INSTANCE = new InstalledPluginsState();

    private final Set<PluginId> updated = ConcurrentHashMap.newKeySet();

    public static InstalledPluginsState getInstance() {
        return INSTANCE;
    }

    public boolean wasUpdated(PluginId id) {
        return updated.contains(id);
    }

    public void onPluginInstall(IdeaPluginDescriptor descriptor) {
        updated.add(descriptor.getPluginId());
    }
}
