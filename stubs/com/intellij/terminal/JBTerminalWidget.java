/* Stand-in for the IDE terminal's JBTerminalWidget (the terminal plug-in is not served here): only the members the plug-in calls. */
package com.intellij.terminal;

import com.jediterm.terminal.model.TerminalTextBuffer;


/** A terminal tab: its text buffer and panel. */
public class JBTerminalWidget {
    private final String tabName;

    private final TerminalTextBuffer textBuffer = new TerminalTextBuffer();

    private final JBTerminalPanel terminalPanel = new JBTerminalPanel(textBuffer);

    public JBTerminalWidget(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return textBuffer;
    }

    public JBTerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    /**
     * Does nothing here; the platform's widget ends its terminal session.
     */
    public void close() {
    }
}
