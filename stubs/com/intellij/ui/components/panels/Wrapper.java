/* Stand-in for the IDE's one-component wrapper panel. */
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Wrapper extends JPanel {
    public Wrapper(JComponent component) {
        super(new BorderLayout());
        add(component, BorderLayout.CENTER);
    }
}
