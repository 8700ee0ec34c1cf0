/* Stand-in for the IDE terminal's screen panel: the component of a terminal tab, showing its text buffer. */
package com.intellij.terminal;

import com.jediterm.terminal.model.TerminalTextBuffer;

import javax.swing.JPanel;

public class JBTerminalPanel extends JPanel {
    private final TerminalTextBuffer textBuffer;

    public JBTerminalPanel(TerminalTextBuffer textBuffer) {
        this.textBuffer = textBuffer;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return textBuffer;
    }
}
