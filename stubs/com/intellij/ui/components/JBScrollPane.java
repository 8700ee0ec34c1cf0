/* Stand-in for the IDE's scroll pane: a Swing scroll pane. */
package com.intellij.ui.components;

import javax.swing.JScrollPane;

public class JBScrollPane extends JScrollPane {
    public JBScrollPane() {
    }
}
