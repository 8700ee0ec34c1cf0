/* Stand-in for the IntelliJ Platform's TitledSeparator (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TitledSeparator extends JPanel {
    public TitledSeparator(String text) {
        super(new BorderLayout());
        // Only the title; the platform's separator also draws a line.
        add(new JLabel(text), BorderLayout.WEST);
    }
}
