/* Stand-in for the IDE's highlight (a problem the code analysis found in a range). */
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;

public class HighlightInfo {
    private final HighlightSeverity severity;

    private final int startOffset;

    private final int endOffset;

    private final String description;

    public HighlightInfo(HighlightSeverity severity, int startOffset, int endOffset, String description) {
        this.severity = severity;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.description = description;
    }

    public HighlightSeverity getSeverity() {
        return severity;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return severity + " [" + startOffset + "," + endOffset + "] " + description;
    }
}
