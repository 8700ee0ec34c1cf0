/* Stand-in for JediTerm's TerminalTextBuffer (the IDE terminal's model; not served here): only the members the plug-in calls. */
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The text of a terminal: a screen of the last lines and the history above it. */
public class TerminalTextBuffer {
    /**
     * Fixed here; JediTerm's buffer takes its height from the terminal size.
     */
    private static final int SCREEN_HEIGHT = 50;

    private final List<String> lines = new ArrayList<>();

    private final StringBuilder current = new StringBuilder();

    private final List<TerminalModelListener> listeners = new CopyOnWriteArrayList<>();

    /** Adds output text; returns the lines it completed. */
    public List<String> append(CharSequence text) {
        List<String> completed = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lines.add(current.toString());
                    completed.add(current.toString());
                    current.setLength(0);
                } else if (c != '\r') {
                    current.append(c);
                }
            }
        }
        for (TerminalModelListener listener : listeners) {
            listener.modelChanged();
        }
        return completed;
    }

    private synchronized List<String> all() {
        List<String> all = new ArrayList<>(lines);
        all.add(current.toString());
        return all;
    }

    /** The screen lines, each followed by a line break. */
    public String getScreenLines() {
        List<String> all = all();
        StringBuilder sb = new StringBuilder();
        for (String line : all.subList(Math.max(0, all.size() - SCREEN_HEIGHT), all.size())) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public LinesBuffer getHistoryBuffer() {
        List<String> all = all();
        return new LinesBuffer(new ArrayList<>(all.subList(0, Math.max(0, all.size() - SCREEN_HEIGHT))));
    }

    /** A screen line, from 0 at the top of the screen. */
    public TerminalLine getLine(int index) {
        List<String> all = all();
        int row = Math.max(0, all.size() - SCREEN_HEIGHT) + index;
        return new TerminalLine(row >= 0 && row < all.size() ? all.get(row) : "");
    }

    public int getScreenLinesCount() {
        return Math.min(SCREEN_HEIGHT, all().size());
    }

    public void addModelListener(TerminalModelListener listener) {
        listeners.add(listener);
    }

    public void removeModelListener(TerminalModelListener listener) {
        listeners.remove(listener);
    }
}
