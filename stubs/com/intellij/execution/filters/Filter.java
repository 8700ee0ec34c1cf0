/* Stand-in for the IntelliJ Platform's console Filter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.filters;

/** Finds things to highlight in console output. */
public interface Filter {
    /** A highlighted range of the console text, with an optional link. */
    class ResultItem {
        private final int highlightStartOffset;

        private final int highlightEndOffset;

        private final HyperlinkInfo hyperlinkInfo;

        public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
            this.highlightStartOffset = highlightStartOffset;
            this.highlightEndOffset = highlightEndOffset;
            this.hyperlinkInfo = hyperlinkInfo;
        }

        public int getHighlightStartOffset() {
            return highlightStartOffset;
        }

        public int getHighlightEndOffset() {
            return highlightEndOffset;
        }

        public HyperlinkInfo getHyperlinkInfo() {
            return hyperlinkInfo;
        }
    }
}
