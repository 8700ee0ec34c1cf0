/* Stand-in for JediTerm's TerminalModelListener (the IDE terminal's model; not served here). */
package com.jediterm.terminal.model;

/** Told when the terminal's text changes. */
public interface TerminalModelListener {
    void modelChanged();
}
