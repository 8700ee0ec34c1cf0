/* Stand-in for the IntelliJ Platform's UnnamedConfigurable (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface UnnamedConfigurable {
    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
