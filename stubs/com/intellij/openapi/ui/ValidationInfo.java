/* Stand-in for the IntelliJ Platform's ValidationInfo (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public class ValidationInfo {
    public final String message;

    public final JComponent component;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    public ValidationInfo(String message) {
        this(message, null);
    }
}
