/* Stand-in for the IntelliJ Platform's ContextHelpLabel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.JLabel;

/** A help mark whose tool tip holds the description. */
public class ContextHelpLabel extends JLabel {
    private ContextHelpLabel(String description) {
        super("?");
        setToolTipText(description);
    }

    public static ContextHelpLabel create(String description) {
        return new ContextHelpLabel(description);
    }
}
