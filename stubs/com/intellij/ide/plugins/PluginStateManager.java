/* Stand-in for the IDE's registry of plug-in state listeners (the host installs and uninstalls nothing). */
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginStateManager {
    private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PluginStateManager() {
    }

    public static void addStateListener(PluginStateListener listener) {
        LISTENERS.add(listener);
    }

    public static void fireState(IdeaPluginDescriptor descriptor, boolean install) {
        for (PluginStateListener listener : LISTENERS) {
            if (install) {
                listener.install(descriptor);
            } else {
                listener.uninstall(descriptor);
            }
        }
    }
}
