/* Stand-in for the IDE's terminal widget (the component of a terminal tab). */
package com.intellij.terminal;

import javax.swing.JPanel;

public class JBTerminalWidget extends JPanel {
    private final JBTerminalPanel terminalPanel = new JBTerminalPanel();

    public JBTerminalPanel getTerminalPanel() {
        return terminalPanel;
    }
}
