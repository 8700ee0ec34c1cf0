/* Stand-in for the IntelliJ Platform's LightweightHint (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.JComponent;

public class LightweightHint {
    private final JComponent component;

    public LightweightHint(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }
}
