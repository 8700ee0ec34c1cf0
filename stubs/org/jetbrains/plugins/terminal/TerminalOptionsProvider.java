/*
 * Stand-in for the terminal plug-in's settings (org.jetbrains.plugins.terminal.TerminalOptionsProvider), which no
 * registry serves: the host's terminal is the classic one (a shell process, see ShellTerminalWidget).
 */
package org.jetbrains.plugins.terminal;

public class TerminalOptionsProvider {
    private final State state = new State();

    public State getState() {
        return state;
    }

    /** The terminal settings. */
    public static class State {
        public TerminalEngine terminalEngine = TerminalEngine.CLASSIC;
    }

    /** Which terminal implementation runs. */
    public enum TerminalEngine {
        CLASSIC,
        REWORKED
    }
}
