/* Stand-in for the IntelliJ Platform's PluginClassLoader (not in the kotlin-compiler jar): the class loader of a plug-in, which knows its plug-in. */
package com.intellij.ide.plugins.cl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader implements PluginAwareClassLoader {
    private static final int ACTIVE = 1;

    private final IdeaPluginDescriptor pluginDescriptor;

    public PluginClassLoader(URL[] urls, ClassLoader parent, IdeaPluginDescriptor pluginDescriptor) {
        super(urls, parent);
        this.pluginDescriptor = pluginDescriptor;
    }

    @Override
    public IdeaPluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }

    @Override
    public PluginId getPluginId() {
        return pluginDescriptor.getPluginId();
    }

    @Override
    public int getState() {
        // Always active, unlike the IDE's loader, which can also report that unloading is under
        // way.
        return ACTIVE;
    }
}
