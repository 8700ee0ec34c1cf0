/*
 * Stand-in for the IntelliJ Platform's PluginInstaller (not in the kotlin-compiler jar): the install-after-restart
 * entry the plug-in looks up by reflection. The host has no restart: it prints what would be installed.
 */
package com.intellij.ide.plugins;

import java.nio.file.Path;

public final class PluginInstaller {
    private PluginInstaller() {
    }

    public static boolean installAfterRestart(IdeaPluginDescriptor descriptor, Path sourceFile, Path existingPlugin,
        boolean deleteSourceFile) {
        System.out.println("[plugin-install] " + descriptor.getPluginId() + " from " + sourceFile + " after restart");
        // Always reports success, though nothing is copied or installed, unlike the IDE, which
        // installs on restart.
        return true;
    }
}
