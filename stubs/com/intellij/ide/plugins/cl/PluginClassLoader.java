/* Stand-in for the IntelliJ Platform's PluginClassLoader (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.plugins.cl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader {
    private final IdeaPluginDescriptor pluginDescriptor;

    public PluginClassLoader(URL[] urls, ClassLoader parent, IdeaPluginDescriptor pluginDescriptor) {
        super(urls, parent);
        this.pluginDescriptor = pluginDescriptor;
    }

    public IdeaPluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }
}
