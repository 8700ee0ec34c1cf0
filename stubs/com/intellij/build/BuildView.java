/* Stand-in for the IntelliJ Platform's BuildView (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.build;

import com.intellij.execution.ui.ExecutionConsole;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Console of a build-tool run: a panel holding the run's views. */
public class BuildView extends JPanel implements ExecutionConsole {
    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return this;
    }
}
