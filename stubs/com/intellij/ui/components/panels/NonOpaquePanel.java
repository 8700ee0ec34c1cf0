/* Stand-in for the IDE's transparent panel. */
package com.intellij.ui.components.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
    public NonOpaquePanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
