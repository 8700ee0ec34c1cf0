/* Stand-in for the IntelliJ Platform's Configurable (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable extends UnnamedConfigurable {
    String getDisplayName();

    default String getHelpTopic() {
        return null;
    }
}
