/* Stand-in for the IntelliJ Platform's ConfigurableProvider (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.options;

public abstract class ConfigurableProvider {
    public abstract Configurable createConfigurable();

    public boolean canCreateConfigurable() {
        return true;
    }
}
