/* Stand-in for JediTerm's TerminalLine (the IDE terminal's model; not served here): only the members the plug-in calls. */
package com.jediterm.terminal.model;

/** One line of terminal text. */
public class TerminalLine {
    private final String text;

    public TerminalLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
