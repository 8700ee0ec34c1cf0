/* Stand-in for the IntelliJ Platform's ExecutionConsole (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.ui;

import javax.swing.JComponent;

public interface ExecutionConsole {
    JComponent getComponent();

    JComponent getPreferredFocusableComponent();
}
