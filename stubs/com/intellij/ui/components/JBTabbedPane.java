/* Stand-in for the IDE's tabbed pane: a Swing tabbed pane. */
package com.intellij.ui.components;

import javax.swing.JTabbedPane;

public class JBTabbedPane extends JTabbedPane {
    public JBTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }
}
