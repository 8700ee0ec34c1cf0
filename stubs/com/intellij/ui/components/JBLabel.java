/* Stand-in for the IntelliJ Platform's JBLabel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
    public JBLabel() {
    }

    public JBLabel(String text) {
        super(text);
    }

    public JBLabel(Icon icon) {
        super(icon);
    }
}
