/* Stand-in for the IntelliJ Platform's SearchableConfigurable (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
    String getId();
}
