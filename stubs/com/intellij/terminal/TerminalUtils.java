/* Stand-in for the IDE terminal's helpers. */
package com.intellij.terminal;

public final class TerminalUtils {
    private TerminalUtils() {
    }

    /** The text the terminal panel shows. */
    public static String getTextInTerminal(JBTerminalPanel panel) {
        return panel == null ? "" : panel.getTerminalTextBuffer().getScreenLines();
    }
}
