/* Stand-in for the IntelliJ Platform's JBTextField (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
    /**
     * Never painted here, unlike the platform's field.
     */
    private final StatusText emptyText = new StatusText();

    public JBTextField() {
        super();
    }

    public JBTextField(int columns) {
        super(columns);
    }

    public JBTextField(String text) {
        super(text);
    }

    /** The text shown while the field is empty. */
    public StatusText getEmptyText() {
        return emptyText;
    }
}
