/* Stand-in for the IDE's terminal helpers. */
package com.intellij.terminal;

public final class TerminalUtils {
    private TerminalUtils() {
    }

    public static String getTextInTerminal(JBTerminalPanel panel) {
        return panel == null ? "" : panel.getText();
    }
}
