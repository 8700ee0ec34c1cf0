/* Stand-in for the IDE's terminal screen: the text the terminal shows. */
package com.intellij.terminal;

public class JBTerminalPanel {
    private final StringBuilder text = new StringBuilder();

    public synchronized void append(String output) {
        text.append(output);
    }

    public synchronized String getText() {
        return text.toString();
    }
}
