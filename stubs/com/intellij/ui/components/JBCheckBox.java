/* Stand-in for the IntelliJ Platform's JBCheckBox (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {
    public JBCheckBox() {
    }

    public JBCheckBox(String text) {
        super(text);
    }

    public JBCheckBox(String text, boolean selected) {
        super(text, selected);
    }
}
