/* Stand-in for JediTerm's LinesBuffer (the IDE terminal's model; not served here): only the members the plug-in calls. */
package com.jediterm.terminal.model;

import java.util.List;

/** Lines scrolled off the terminal screen. */
public class LinesBuffer {
    private final List<String> lines;

    LinesBuffer(List<String> lines) {
        this.lines = lines;
    }

    /** The lines, each followed by a line break. */
    public String getLines() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public int getLineCount() {
        return lines.size();
    }
}
