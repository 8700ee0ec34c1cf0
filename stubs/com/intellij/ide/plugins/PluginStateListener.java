/* Stand-in for the IDE's listener of plug-ins being installed and uninstalled. */
package com.intellij.ide.plugins;

public interface PluginStateListener {
    void install(IdeaPluginDescriptor descriptor);

    void uninstall(IdeaPluginDescriptor descriptor);
}
